/*
 * Holds one mutable int progress value, 1 until setValue replaces it.
 */
package app.transfer.send.ui;

/**
 * 持有一个整数进度值。
 */
public class ProgressHolder {

    /** 当前进度值，默认为 1 */
    public int value = 1;

    public void setValue(int progress) {
        this.value = progress;
    }

    public int getValue() {
        return value;
    }
}
