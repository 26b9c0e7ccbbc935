/*
 * Keeps the game's saved progress in one 176-byte record of the "Gena" RMS store. The record holds
 * ten slot flags, the unlocked slot and kind counts, the difficulty, the car index, a zero byte,
 * 80 bytes of score digits, 80 bytes of time digits and a finished flag. The constructor opens the
 * store, loadRecords fills the static fields from it (or writes defaults), and rebuildOrders and
 * rebuildKinds turn those fields into string-id menu arrays on ScreenDrawer. writeSlot,
 * updateScore and resetRecords change fields and rewrite the whole record under the same recordId.
 * All state is static, so the constructor, loadRecords and rebuildOrders must run before the
 * writers, which reuse recordData, recordId, levelOrder and slotValues.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameRecordStore {

	private static RecordStore store;
	private static RecordEnumeration recordEnum;
	private static int recordId;
	/**
	 * In slotFlags, -1 marks an empty slot and writeSlot stores i in used slot i; these are bytes
	 * 0-9 of the record.
	 */
	private static byte[] recordData, slotFlags = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	public static int[] slotValues;
	public static int[] levelOrder;
	public static int[] kindOrder;
	public static byte finishedFlag;
	/**
	 * Each array holds 10 entries × 2 values × 4 decimal digit bytes; entry i starts at i*8, with
	 * its seconds at +0 and its score at +4.
	 */
	private static byte[] scoreData = new byte[80], timeData = new byte[80];
	/**
	 * [i][0] is elapsed seconds and [i][1] is the score for entry i.
	 */
	public static int[][] scores = new int[10][2], times = new int[10][2];
	/**
	 * Stored at record bytes 10 and 11; writeSlot only ever raises them, and rebuildKinds sizes
	 * the bonus menus from them.
	 */
	private static int slotCount = 2, typeCount = 2;
	public static int[] kindSequence;
	public static int addedSlots, addedKinds;
	/**
	 * Scratch output of encodeDigits, so each encode must be copied out before the next one
	 * overwrites it.
	 */
	private static byte[] digits = new byte[4];
	private static int recordCount;
  
	public GameRecordStore() {
		try {
			// Passing true creates the store on first run; a failure is only printed, which leaves
			// store unset.
			store = RecordStore.openRecordStore("Gena", true);
			// No filter or comparator and no live tracking, so the enumeration lists the records
			// present when it is opened; loadRecords steps through it once.
			recordEnum = store.enumerateRecords(null, null, false);
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public static void loadRecords() {
		try {
			recordCount = store.getNumRecords();
			// Every 176-byte record overwrites the fields, so the last valid one in enumeration
			// order wins, and recordId ends on the last record read.
			for (int i = 0; i < recordCount; ++i) {
				recordId = recordEnum.nextRecordId();
				recordData = store.getRecord(recordId);
				if ((recordData != null) && (recordData.length == 176)) {
					System.arraycopy(recordData, 0, slotFlags, 0, 10);  // initialization data
					slotCount = recordData[10];
					typeCount = recordData[11];
					GameState.difficulty = recordData[12];
					ScreenDrawer.carIndex = recordData[13];
					System.arraycopy(recordData, 15, scoreData, 0, 80);
					System.arraycopy(recordData, 95, timeData, 0, 80);
					finishedFlag = recordData[175];
					// Gameplay is enabled only while byte 175 is 0.
					GameState.enabled = (finishedFlag == 0);
				}
			}
			// On an empty store the current field values become the record, and the id returned by
			// addRecord is kept for later setRecord calls.
			if (recordCount < 1) { // if no records stored, store default values
				recordData = new byte[176];
				System.arraycopy(slotFlags, 0, recordData, 0, 10);
				recordData[10] = (byte) slotCount;
				recordData[11] = (byte) typeCount;
				recordData[12] = (byte) GameState.difficulty;
				recordData[13] = ScreenDrawer.carIndex;
				recordData[14] = 0;
				System.arraycopy(scoreData, 0, recordData, 15, 80);
				System.arraycopy(timeData, 0, recordData, 95, 80);
				recordData[175] = 0;
				recordId = store.addRecord(recordData, 0, recordData.length); 
		 	} else if (recordData == null) {
				recordData = new byte[176];
				System.arraycopy(slotFlags, 0, recordData, 0, 10);
				recordData[10] = (byte) slotCount;
				recordData[11] = (byte) typeCount;
				recordData[12] = (byte) GameState.difficulty;
				recordData[13] = ScreenDrawer.carIndex;
				recordData[14] = 0;
				System.arraycopy(scoreData, 0, recordData, 15, 80);
				System.arraycopy(timeData, 0, recordData, 95, 80);
				recordData[175] = 0;
				store.setRecord(recordId, recordData, 0, recordData.length);
			} else if (recordData.length != 176) {
			recordData = new byte[176];
			System.arraycopy(slotFlags, 0, recordData, 0, 10);
			recordData[10] = (byte) slotCount;
			recordData[11] = (byte) typeCount;
			recordData[12] = (byte) GameState.difficulty;
			recordData[13] = ScreenDrawer.carIndex;
			recordData[14] = 0;
			System.arraycopy(scoreData, 0, recordData, 15, 80);
			System.arraycopy(timeData, 0, recordData, 95, 80);
			recordData[175] = 0;
			store.setRecord(recordId, recordData, 0, recordData.length);
			}
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			System.out.print(e.getMessage());
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
  
	/**
	 * Clears the slot flags, the difficulty byte and the scores, but keeps the times, counts and
	 * car index. It needs recordData from loadRecords, and it calls rebuildOrders after saving so
	 * that the menus reflect zero used slots.
	 */
	public static void resetRecords() {
		slotFlags = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		System.arraycopy(slotFlags, 0, recordData, 0, 10);
		recordData[12] = 0;
		scoreData = new byte[80];
		scores = new int[10][2];
		System.arraycopy(scoreData, 0, recordData, 15, 80);
		try {
			store.setRecord(recordId, recordData, 0, recordData.length);
			rebuildOrders();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			System.out.print(e.getMessage());
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
 
	public static void decodeAll() {  // decode stored digit bytes into scores & times
    decodeValues(scores, scoreData);
    decodeValues(times, timeData);
	}

	/**
	 * Byte index is i*8 + j*4 + k; for example, entry 3 value 1 reads bytes 28-31, and digits
	 * 0,1,2,5 give 125.
	 */
	private static void decodeValues(int[][] values, byte[] bytes) {  // decode scores or times
    for (int i = 0; i < 10; ++i) {
			for (int j = 0; j < 2; ++j) {
				int n = 0;
				for (int k = 0; k < 4; ++k) {
					switch (k) {
					case 0: n += bytes[i * 8 + j * 4 + k] * 1000; // thousands
    							break;
						case 1: n += bytes[i * 8 + j * 4 + k] * 100; // hundreds
    							break;
						case 2: n += bytes[i * 8 + j * 4 + k] * 10; // tens
    							break;
						case 3: n += bytes[i * 8 + j * 4 + k]; // units
    							break;
					}
				}
				values[i][j] = n;
			}
		}
  }
  
	/**
	 * Needs slotValues allocated by rebuildOrders. It returns the first index whose flag is -1,
	 * and 0 when every slot is used, which is the same result as when slot 0 is the free one.
	 */
	public static byte findFreeSlot() {
		int n = -1;
		for (int i = 0; i < slotFlags.length; ++i) {
			slotValues[i] = slotFlags[i];
  	  if ((n < 0) && (slotValues[i] < 0))
  	  	n = i; // first empty slot
		}
		if (n > -1)
  	  return (byte) n; // 0-9
		return 0;  // failsafe return value if no free slots found
	}
  
	public static void rebuildOrders() {
		int n = -1, slotsUsed = 0;
		slotValues = new int[slotFlags.length];
		for (int i = 0; i < slotFlags.length; ++i) {
  		slotValues[i] = slotFlags[i];
  		// A flag of 0 or more counts as a used slot.
  		if (slotValues[i] >= 0) { // then it is taken, so increment the slots used variable
  			++slotsUsed;
  		}
  		if ((n < 0) && (slotValues[i] < 0)) {
    		n = i; // first empty slot
    	}
  	}
  	// With no empty slot, ScreenDrawer.levelIndex keeps its value.
  	if (n > -1) {
  		ScreenDrawer.levelIndex = (byte) n; // 0-9
  	}
  
		// slotsUsed is always 0-10 because slotFlags has ten entries, so one case always assigns
		// both lists; for example, 3 used slots give 3 kinds and 4 levels.
		switch (slotsUsed) {  // lists depend on how many slots are used
			case 0:
			case 1:
							kindOrder = new int[] {3, 2};
							levelOrder = new int[] {0, 1};
							break;
			case 2: 
			case 3:
							kindOrder = new int[] {3, 2, 4};
							levelOrder = new int[] {0, 1, 2, 3};
							break;
			case 4:
			case 5:
							kindOrder = new int[] {3, 2, 4, 1};
							levelOrder = new int[] {0, 1, 2, 3, 4, 5};
							break;
			case 6:
			case 7:
							kindOrder = new int[] {3, 2, 4, 1, 0};
							levelOrder = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
							break;
			case 8:
			case 9:
			case 10:
							kindOrder = new int[] {3, 2, 4, 1, 0, 5};
							levelOrder = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
							break;
		}
  
		// Level v maps to string id 30+v, so levelOrder {0,1,2,3} gives ids 30-33.
		ScreenDrawer.raceTrackNames = new byte[levelOrder.length]; // initialize array with the defined length
		for (int i = 0; i < levelOrder.length; ++i) {
			switch(levelOrder[i]) { // obtain string ids and store them in ScreenDrawer.raceTrackNames[]
				case 0: ScreenDrawer.raceTrackNames[i] = 30;
								break;
				case 1: ScreenDrawer.raceTrackNames[i] = 31;
								break;
				case 2: ScreenDrawer.raceTrackNames[i] = 32;
								break;
				case 3: ScreenDrawer.raceTrackNames[i] = 33;
								break;
				case 4: ScreenDrawer.raceTrackNames[i] = 34;
								break;
				case 5: ScreenDrawer.raceTrackNames[i] = 35;
								break;
				case 6: ScreenDrawer.raceTrackNames[i] = 36;
								break;
				case 7: ScreenDrawer.raceTrackNames[i] = 37;
								break;
				case 8: ScreenDrawer.raceTrackNames[i] = 38;
								break;
				case 9: ScreenDrawer.raceTrackNames[i] = 39;
								break;
			}
		}
  
		// Kind ids map to non-consecutive string ids; for example, kind 3 gives 42 and kind 1
		// gives 51.
		ScreenDrawer.raceCarNames = new byte[kindOrder.length]; // initialize array with the defined length
		for (int i = 0; i < kindOrder.length; ++i) {
			switch(kindOrder[i]) { // obtain string ids and store them in ScreenDrawer.raceCarNames[]
				case 0: ScreenDrawer.raceCarNames[i] = 40;
								break;
				case 1: ScreenDrawer.raceCarNames[i] = 51;
								break;
				case 2: ScreenDrawer.raceCarNames[i] = 44;
								break;
				case 3: ScreenDrawer.raceCarNames[i] = 42;
								break;
				case 4: ScreenDrawer.raceCarNames[i] = 45;
								break;
				case 5: ScreenDrawer.raceCarNames[i] = 41;
								break;
			}
		}
	}
  
	/**
	 * Builds the bonus menus from the stored counts rather than from the slot flags, so they stay
	 * at their highest unlock even after resetRecords; the first slotCount tracks get ids 30+i.
	 */
	public static void rebuildKinds() {  // create menu lists for available levels and game types
		ScreenDrawer.bonusTrackNames = new byte[slotCount];  // initialize array with the defined length
		for (int i = 0; i < slotCount; ++i) {
			switch(i) { // obtain string ids and store them in ScreenDrawer.bonusTrackNames[]
				case 0: ScreenDrawer.bonusTrackNames[i] = 30;
								break;
				case 1: ScreenDrawer.bonusTrackNames[i] = 31;
								break;
				case 2: ScreenDrawer.bonusTrackNames[i] = 32;
								break;
				case 3: ScreenDrawer.bonusTrackNames[i] = 33;
								break;
				case 4: ScreenDrawer.bonusTrackNames[i] = 34;
								break;
				case 5: ScreenDrawer.bonusTrackNames[i] = 35;
								break;
				case 6: ScreenDrawer.bonusTrackNames[i] = 36;
								break;
				case 7: ScreenDrawer.bonusTrackNames[i] = 37;
								break;
				case 8: ScreenDrawer.bonusTrackNames[i] = 38;
								break;
				case 9: ScreenDrawer.bonusTrackNames[i] = 39;
								break;
			}
		}
    
		ScreenDrawer.bonusCarNames = new byte[typeCount];  // initialize to defined length
		// A typeCount outside 2-6 matches no case below and keeps this all-zero array, so every
		// bonus car entry gets id 40.
		kindSequence = new int[typeCount];
		switch(typeCount) { // initial order of game types unlocked
				// The kind order here starts 2,3, unlike kindOrder's 3,2.
				case 2: kindSequence = new int[] {2, 3};
								break;
				case 3: kindSequence = new int[] {2, 3, 4};
								break;
				case 4: kindSequence = new int[] {2, 3, 4, 1};
								break;
				case 5: kindSequence = new int[] {2, 3, 4, 1, 0};
								break;
				case 6: kindSequence = new int[] {2, 3, 4, 1, 0, 5};
								break;
		}
		for (int i = 0; i < typeCount; ++i) {
			switch(kindSequence[i]) { // obtain string ids and store them in ScreenDrawer.bonusCarNames[]
				case 0: ScreenDrawer.bonusCarNames[i] = 40;
								break;
				case 1: ScreenDrawer.bonusCarNames[i] = 51;
								break;
				case 2: ScreenDrawer.bonusCarNames[i] = 44;
								break;
				case 3: ScreenDrawer.bonusCarNames[i] = 42;
								break;
				case 4: ScreenDrawer.bonusCarNames[i] = 45;
								break;
				case 5: ScreenDrawer.bonusCarNames[i] = 41;
								break;
			}
		}
	}

	/**
	 * Splits into four decimal digits; for example, 1234 gives 1,2,3,4. The thousands byte may
	 * exceed 9, and decodeValues still multiplies it back, so values from 0 to 127999 survive the
	 * round trip.
	 */
	private static void encodeDigits(int value) {  // used to store int[] scores[] & times[] as 10 x 8 array of bytes
		digits[0] = (byte) (value / 1000); // thousands
		digits[1] = (byte) ((value - (digits[0] * 1000)) / 100); // hundreds
		digits[2] = (byte) ((value - (digits[0] * 1000) - (digits[1] * 100)) / 10); // tens
		digits[3] = (byte) (value - (digits[0] * 1000) - (digits[1] * 100) - (digits[2] * 10)); // units
	}

	/**
	 * Keeps in times the best score for entry i, replaced only by a strictly higher score. The
	 * elapsed seconds exclude paused time; for example, 83500 ms gives 83. The car index and time
	 * block are saved even when nothing changed.
	 */
	public static void updateScore(int i) {
		if (GameState.score > times[i][1]) {
			times[i][0] = (int) ((GameView.now - GameView.startTime - GameView.pausedTime) / 1000);
			times[i][1] = GameState.score;
			encodeDigits(times[i][0]);
			System.arraycopy(digits, 0, timeData, i * 8, 4);
			encodeDigits(times[i][1]);
			System.arraycopy(digits, 0, timeData, i * 8 + 4, 4);
		}
		recordData[13] = ScreenDrawer.carIndex;
		System.arraycopy(timeData, 0, recordData, 95, 80);
		try {
			store.setRecord(recordId, recordData, 0, recordData.length);
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks slot i as used, then measures how much the menu lists grew. For example, going from 1
	 * to 2 used slots takes levels from 2 to 4 and kinds from 2 to 3, so addedSlots is 2 and
	 * addedKinds is 1.
	 */
	public static void writeSlot(int i) {
    // levelOrder and kindOrder must already exist from an earlier rebuildOrders call.
    int oldLevels = levelOrder.length, oldKinds = kindOrder.length; // record old numbers of levels & types of game
		slotValues[i] = i;
		slotFlags[i] = (byte) i;
		rebuildOrders();  // function recalculates numbers of levels & game types unlocked
		addedSlots = levelOrder.length - oldLevels;
		addedKinds = kindOrder.length - oldKinds;
		// The counts never shrink, so unlocks stay recorded even after resetRecords.
		if (slotCount < levelOrder.length) {
			slotCount = levelOrder.length;
		}
		if (typeCount < kindOrder.length) {
			typeCount = kindOrder.length;
		}
		rebuildKinds();
  
		System.arraycopy(slotFlags, 0, recordData, 0, 10);
    recordData[10] = (byte) slotCount;
    recordData[11] = (byte) typeCount;
		recordData[12] = (byte) GameState.difficulty;
		recordData[13] = ScreenDrawer.carIndex;
		// Same best-score rule as updateScore, but applied to scores and scoreData.
		if (GameState.score > scores[i][1]) {
			scores[i][0] = (int) ((GameView.now - GameView.startTime - GameView.pausedTime) / 1000);
			scores[i][1] = GameState.score;
			encodeDigits(scores[i][0]);
			System.arraycopy(digits, 0, scoreData, i * 8, 4);
			encodeDigits(scores[i][1]);
			System.arraycopy(digits, 0, scoreData, i * 8 + 4, 4);
		}
			System.arraycopy(scoreData, 0, recordData, 15, 80);
		try {
			store.setRecord(recordId, recordData, 0, recordData.length);
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
    
}
