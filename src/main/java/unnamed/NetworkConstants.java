/*
 * Shared constant tables. As interface fields they are implicitly static and final, but the array
 * contents can still be changed.
 */
package unnamed;

public interface NetworkConstants {
	
	String[] labels = new String[]{
			"XMessage",
			"XConnection"
	};
	
	byte[] moveSpeeds = new byte[]{
			0, 2, 4, 8, 16
	};
	
	byte[] animSpeeds = new byte[]{
			0, 1, 2, 3, 4
	};
	
	int[] intsA = new int[]{
			29, 38
	};
	
	int[] intsB = new int[]{2, 1};
	
}
