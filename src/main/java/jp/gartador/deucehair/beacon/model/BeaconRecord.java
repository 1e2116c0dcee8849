/*
 * Holds one decoded beacon advertisement: the identifier, major and minor strings and the transmit
 * power as the caller passes them, plus the time the object was built. Every field is a plain
 * mutable property with no checks.
 */
package jp.gartador.deucehair.beacon.model;

import java.util.Calendar;
import java.util.Date;

public class BeaconRecord {

  private String uuid;
  private String major;
  private String minor;
  private int txPower;
  private Date timestamp;


  /**
   * The timestamp comes from the system clock when the constructor runs, so it marks when the
   * record was built, not when the advertisement was sent.
   */
  public BeaconRecord(String uuid,String major,String minor, int txPower) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(System.currentTimeMillis());
    setTimestamp(cal.getTime());
    setUuid(uuid);
    setMajor(major);
    setMinor(minor);
    setTxPower(txPower);
  }

  public String getUuid() {
    return uuid;
  }

  public void setTxPower(int txPower) {
    this.txPower = txPower;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }


  public String getMajor() {
    return major;
  }

  public void setMajor(String major) {
    this.major = major;
  }

  public String getMinor() {
    return minor;
  }

  public void setMinor(String minor) {
    this.minor = minor;
  }

  public int getTxPower() {
    return txPower;
  }

  public Date getTimestamp() {
    return timestamp;
  }
}
