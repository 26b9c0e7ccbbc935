/**
 * The base timed event: a start time, a deadline and a scene node. Constructing one registers it
 * in GameState.timedEvents, and isExpired removes the node once the given time is strictly past
 * the deadline.
 */
public class TimedEvent {
	public static Scene stage;
	public long startTime;
	public long deadline;
	public SceneNode node;
	public int kind;

	public TimedEvent() {
	}

	public TimedEvent(SceneNode node, long lifetime, int kind) {
		this.node = node;
		this.startTime = GameView.gameTime;
		this.deadline = this.startTime + lifetime;
		this.kind = kind;
		GameState.timedEvents.addElement(this);
	}

	public boolean isExpired(long now) {
		if (now > this.deadline) {
			stage.removeChild(this.node);
			return true;
		} else {
			return false;
		}
	}
}
