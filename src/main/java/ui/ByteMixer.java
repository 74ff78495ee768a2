package ui;

/**
 * Helper class for mixing byte arrays.
 */
public abstract class ByteMixer {

	/**
	 * The size of the returned combined byte array. Should always be 4 bytes
	 */
	private static final int byteSize = 4;
	
	/**
	 * Creates a byte array from a combination of the given arrays. The order of the bytes within the given arrays will be retained.
	 * The bytes of array 1 will be placed where the bytes of array 2 cannot (bytes that exceed length).
	 * 
	 * This method will return null when array1 does not consist of 4 bytes as this is the only currently supported pattern.
	 * 
	 * @param array1 first byte array
	 * @param array2 second byte array
	 * @return mixed byte array
	 */
	public static byte[] mixBytes(byte[] array1, byte[] array2) {
		if (array1.length != byteSize) { // only length of byteSize is allowed now
			return null;
		}
		byte[] mixed = new byte[byteSize];
		int index = 0;
		
		for (int i = 0; i < byteSize; i++) {
			// Each end slot is decided by the parity of array1's byte at that same slot. Middle
			// slots take array1 bytes in order from the start. Example: array1 {2,5,7,9} and
			// array2 {10,20} give {10,2,5,7}.
			if (i == 0 || i == byteSize -1) { // first and last position
				
				if (array1[i] % 2 == 0) { // even, add bytes of array 2
					// When array2 is too short, its last element fills the slot.
					if (array2.length <= i) { // array 2 is not long enough, adding last element
						mixed[i] = array2[array2.length -1];
					} else {
						mixed[i] = array2[i];
					}
				} else {
					mixed[i] = array1[index];
					index++;
				}
			} else {// add next array 1 byte
				mixed[i] = array1[index];
				index++;
			}
		}
		return mixed;
	}
	
}
