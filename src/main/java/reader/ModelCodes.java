/*
 * Checks a 16-character code against a table of encoded entries and returns the matching short
 * model code. It returns the code only when the device's USB IDs or Bluetooth connection type
 * allow it. encodedKeys and knownCodes are parallel arrays read by position, so their entries must
 * stay in the same order.
 */
package reader;

public abstract class ModelCodes {

    // every second character of an entry forms a 16 character code
    public static final String[] encodedKeys = {"Af1w6a2f0v5f0hAk1gCjDv5f1hAkEuBk", "FvEgEn1hCy6eAd2b3j4mA,0kEl6g1h3y", "3s4tEu3h9g3f1n4k7i7f3d9y1u2rBw8g", "3dAf8rCvAhFy4nDh5t8c7s6eAc0r465y", "6a5dEeAf1hFtDyBu2iCo3m2b3g7rEd0x" , "3c7d0f3gEb2g0tCyAq3wCe3d1jFlAiDo" , "1g7r7g2h2v7d8r0tCy9u7i8j9m1,Fk0l", "8j0uAi2kDmAtCrBfAvDjFu9i2o2l0;0p"};

    public static final String[] knownCodes = {"FI01","FA01","FI02","FA02","FC01","FM01","FI04","FI05"};
    /**
     * Returns "" when the code is not 16 characters long, when nothing matches, or when the device
     * may not use the matched code. The loop breaks after the first matching entry, even when the
     * ID checks reject it.
     */
    public static String resolveCode(String code, ReaderDevice dvc){
        int vid = 0;
        int pid = 0;
        String res = "";
        // Bluetooth devices have no USB IDs, so vid and pid stay 0, and only the connection-type
        // branches below can accept a code for them.
        if (dvc.getConnectionType() != 2 && dvc.getConnectionType() != 3 ){
            vid = dvc.getVendorId();
            pid = dvc.getProductId();
        }
        if (code.length() != 16){
            return res;
        }
        int currIndex = 0;
        for (String it : encodedKeys){
            String currStr = "";
            // Takes the characters at indices 0, 2, 4 and onward, so a 32-character entry yields
            // the 16 characters compared with code.
            for (int h = 0;h < it.length(); h+=2) {
                currStr += it.charAt(h);
            }
            if (code.compareTo(currStr) == 0){
                if (knownCodes[currIndex].compareTo("FI01") == 0){
                    // FI01 is accepted for the three listed product IDs or for any Bluetooth
                    // classic or LE device.
                    if (vid == 0x96E && pid == 0x61C)  { res = knownCodes[currIndex]; }
                    else if (vid == 0x96E && pid == 0x61A){ res = knownCodes[currIndex]; }
                    else if (vid == 0x96E && pid == 0x624){ res = knownCodes[currIndex]; }
                    else {
                        if (dvc.getConnectionType() == 2){ res = knownCodes[currIndex]; }
                        else if(dvc.getConnectionType() == 3){ res = knownCodes[currIndex]; }
                    }
                }
                else if (knownCodes[currIndex].compareTo("FA01") == 0){
                    if (vid == 0x96E && pid == 0x503)  { res = knownCodes[currIndex]; }
                    else if (vid == 0x96E && pid == 0x61A){ res = knownCodes[currIndex]; }
                    else if (vid == 0x96E && pid == 0x624){ res = knownCodes[currIndex]; }
                    else {
                        if (dvc.getConnectionType() == 2) { res = knownCodes[currIndex]; }
                        else if (dvc.getConnectionType() == 3){ res = knownCodes[currIndex]; }
                    }
                }
                else if (knownCodes[currIndex].compareTo("FI02") == 0){
                    // FI02 needs product 0x624 or a BLE connection.
                    if (vid == 0x96E && pid == 0x624)  { res = knownCodes[currIndex]; }
                    else if (dvc.getConnectionType() == 3){ res = knownCodes[currIndex]; }
                }
                else if (knownCodes[currIndex].compareTo("FA02") == 0){
                    if (vid == 0x96E && pid == 0x503)  { res = knownCodes[currIndex]; }
                    else if (vid == 0x96E && pid == 0x624) { res = knownCodes[currIndex]; }
                    else {
                        if (dvc.getConnectionType() == 3){ res = knownCodes[currIndex]; }
                    }
                }
                else if (knownCodes[currIndex].compareTo("FC01") == 0){
                    // FC01, FM01, FI04 and FI05 are accepted only for product 0x503.
                    if (vid == 0x96E && pid == 0x503)  { res = knownCodes[currIndex]; }
                }
                else if (knownCodes[currIndex].compareTo("FM01") == 0){
                    if (vid == 0x96E && pid == 0x503)  { res = knownCodes[currIndex]; }
                }
                else if (knownCodes[currIndex].compareTo("FI04") == 0){
                    if (vid == 0x96E && pid == 0x503)  { res = knownCodes[currIndex]; }
                }
                else if (knownCodes[currIndex].compareTo("FI05") == 0){
                    if (vid == 0x96E && pid == 0x503)  { res = knownCodes[currIndex]; }
                }
                else{
                    res = knownCodes[currIndex];
                }
                break;
            }
            currIndex ++;
        }

        return res;
    }
}
