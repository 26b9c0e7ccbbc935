import com.mascotcapsule.micro3d.v3.ActionTable;

/**
 * Plays a model animation in the stage, where AnimationEvent's model rides on a kart, and counts
 * itself in GameState.animCount for its lifetime.
 */
public final class StageAnimationEvent extends TimedEvent {
	private int frameCount = 0;
	private ModelNode model;
	private ActionTable actionTable;
	private long frameInterval;
	private long nextFrameTime;
	private int frameIndex;

	public StageAnimationEvent(final SceneNode sceneNode, final long duration, final int kind) {
		super(sceneNode, duration, kind);
		this.frameIndex = 0;
		this.model = (ModelNode)sceneNode;
		++GameState.animCount;
		switch (kind) {
			case 4: {
				this.frameCount = GameResources.sparkleFrames;
				this.actionTable = GameResources.sparkleActions;
				break;
			}
			case 22: {
				this.frameCount = GameResources.explode1Frames;
				this.actionTable = GameResources.explode1Actions;
				break;
			}
			case 26: {
				this.frameCount = GameResources.explode2Frames;
				this.actionTable = GameResources.explode2Actions;
				break;
			}
			case 27: {
				this.frameCount = GameResources.explode3Frames;
				this.actionTable = GameResources.explode3Actions;
				break;
			}
			case 44: {
				this.frameCount = GameResources.explode4Frames;
				this.actionTable = GameResources.explode4Actions;
				break;
			}
			case 45: {
				this.frameCount = GameResources.smokeFrames;
				this.actionTable = GameResources.smokeActions;
				// Smoke starts 800 later and runs 10000 from then, but its frame rate still comes
				// from duration.
				this.startTime += 800L;
				this.deadline = this.startTime + 10000L;
				break;
			}
		}
		// A kind not listed leaves frameCount 0, and this division then throws. Example: duration 1000 with 10 frames -> 110 per frame.
		this.frameInterval = duration / this.frameCount + this.frameCount;
		this.nextFrameTime = this.startTime + this.frameInterval;
	}

	@Override
	public final boolean isExpired(final long now) {
		if (now > this.deadline) {
			TimedEvent.stage.removeChild(this.node);
			--GameState.animCount;
			// Once no animation is left, the directional light is set to 2000.
			if (GameState.animCount == 0) {
				GameView.light.setDirIntensity(2000);
			}
			return true;
		}
		if (now > this.nextFrameTime) {
			++this.frameIndex;
			// Advances only one frame per call, however late the call is.
			this.nextFrameTime += this.frameInterval;
			// Frames are passed in 1/65536 units. The pose is set before wrapping, so the last
			// frame shown is frameCount itself.
			this.model.figure.setPosture(this.actionTable, 0, this.frameIndex * 65536);
			this.frameIndex %= this.frameCount;
			// After the first pass, smoke loops from frame 21 instead of frame 0.
			if (this.kind == 45 && this.frameIndex == 0) {
				this.frameIndex = 20;
			}
		}
		return false;
	}
}
