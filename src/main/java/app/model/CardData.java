/*
 * Holds card fields as public zero-filled arrays with fixed lengths: uid and key 6 bytes,
 * sectorData 5, pin 15, signature 16.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class CardData {

    public List<byte[]> blocks = new ArrayList<>();
    public byte flag = 0;
    public byte[] uid = new byte[6];
    public byte[] key = new byte[6];
    public byte[] sectorData = new byte[5];
    public byte[] pin = new byte[15];
    public byte[] signature = new byte[16];
}
