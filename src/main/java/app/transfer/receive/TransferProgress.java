/*
 * Holds a single mutable percentage that starts at 1.
 */
package app.transfer.receive;

public class TransferProgress {
  public int percent = 1;

  public void setPercent(int percent) {
    this.percent = percent;
  }

  public int getPercent() {
    return percent;
  }
}
