/*
 * Turns a raw Bluetooth LE advertisement into a BeaconRecord by reading fixed byte offsets. The
 * identifier, major and minor become uppercase hex text, and the power byte is passed on as a
 * signed int.
 */
package jp.gartador.deucehair.beacon.parser;

import jp.gartador.deucehair.beacon.model.BeaconRecord;

public class BeaconParser {
  /**
   * Renders only the low 8 bits of value as exactly two uppercase hex digits. For example 0x0A
   * gives "0A", and 0x1AB gives "AB" because the masks drop the higher bits.
   */
  public static String toHexString(int value) {
    char[] retStr = new char[2];
    retStr[0] = Character.forDigit(value >> 4 & 0xF, 16);
    retStr[1] = Character.forDigit(value & 0xF, 16);
    return new String(retStr).toUpperCase();
  }

  // アドバタイズデータからUUID・Major・Minor・TxPowerを取り出す．短すぎるデータはnull
  public BeaconRecord parse(byte[] scanRecord) {
      // Input of 30 bytes or fewer yields null. Otherwise only offsets 9 to 29 are read, and no
      // other byte is examined.
      if (scanRecord.length > 30) {
        // Each byte is masked to 0..255 first, so -1 becomes "FF". Bytes 9 to 24 form the 16-byte
        // identifier, grouped 4-2-2-2-6 with hyphens into a 36-character string.
        String uuid = toHexString(scanRecord[9] & 0xFF)
                + toHexString(scanRecord[10] & 0xFF)
                + toHexString(scanRecord[11] & 0xFF)
                + toHexString(scanRecord[12] & 0xFF)
                + "-"
                + toHexString(scanRecord[13] & 0xFF)
                + toHexString(scanRecord[14] & 0xFF)
                + "-"
                + toHexString(scanRecord[15] & 0xFF)
                + toHexString(scanRecord[16] & 0xFF)
                + "-"
                + toHexString(scanRecord[17] & 0xFF)
                + toHexString(scanRecord[18] & 0xFF)
                + "-"
                + toHexString(scanRecord[19] & 0xFF)
                + toHexString(scanRecord[20] & 0xFF)
                + toHexString(scanRecord[21] & 0xFF)
                + toHexString(scanRecord[22] & 0xFF)
                + toHexString(scanRecord[23] & 0xFF)
                + toHexString(scanRecord[24] & 0xFF);
        // Major (bytes 25 to 26) and minor (27 to 28) are read big-endian as four hex digits, e.g.
        // 0x00,0x01 gives "0001".
        String major = toHexString(scanRecord[25] & 0xFF)
                + toHexString(scanRecord[26] & 0xFF);
        String minor = toHexString(scanRecord[27] & 0xFF)
                + toHexString(scanRecord[28] & 0xFF);
        // This byte is not masked, so 0xC5 becomes -59 and the power stays signed.
        int txPower = scanRecord[29];
        return new BeaconRecord(uuid,major,minor,txPower);
      }
    return null;
  }
}
