/*
 * Reports device-wide received and sent byte rates to a Handler by polling TrafficStats once a
 * second. Each start records a baseline and posts a self-rescheduling task. Each tick sends a
 * message whose obj is the byte delta since the previous tick, with what 68 for receive and 69 for
 * send. Receive and send run independently and share only the handler.
 */
package app.transfer.nearby;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

public class TrafficMonitor {
	
	public Handler handler;
	
	public long lastRxBytes = 0;
	public long lastTxBytes = 0;
	
	public Runnable rxTask;
	public Runnable txTask;
	
	public TrafficMonitor(Handler handler) {
		this.handler = handler;
	}
	
	public void startRxMonitor() {
		// Cancels the previous receive loop before its task reference is replaced.
		stopRxMonitor();

		// Resetting the baseline makes the first tick, posted at once, report only bytes since
		// start and not the total since boot.
		lastRxBytes = getTotalRxBytes();

		rxTask = new Runnable() {
			public void run() {
				reportRxSpeed();
				handler.postDelayed(this, 1000);
			}
		};

		handler.post(rxTask);
	}

	public void stopRxMonitor() {
		if(rxTask != null) {
			handler.removeCallbacks(rxTask);
		}
	}

	public final long getTotalRxBytes() {
		return TrafficStats.getTotalRxBytes();	
	}

	/**
	 * 报告当前接收速率
	 */
	public final void reportRxSpeed() {
		long rxBytes = getTotalRxBytes();
		// The delta covers about one second: totals of 5,000,000 then 5,250,000 send 250000 as a
		// boxed Long.
		long rxSpeed = rxBytes - lastRxBytes;
		lastRxBytes = rxBytes;
		
		Message msg = handler.obtainMessage();
		msg.what = 68;
		msg.obj = rxSpeed;

		handler.sendMessage(msg);
	}

	public void startTxMonitor() {
		// Stopping first keeps at most one tx loop on the handler.
		stopTxMonitor();

		lastTxBytes = getTotalTxBytes();

		txTask = new Runnable() {

			public void run() {
				reportTxSpeed();
				handler.postDelayed(this, 1000);
			}
		};

		handler.post(txTask);
		
	}

	public void stopTxMonitor() {
		if(txTask != null)
			handler.removeCallbacks(txTask);
	}

	public final long getTotalTxBytes() {
		return TrafficStats.getTotalTxBytes();
	}

	/**
	 * 报告当前发送速率
	 */
	public final void reportTxSpeed() {
		long txBytes = getTotalTxBytes();
		long txSpeed = txBytes - lastTxBytes;
		lastTxBytes = txBytes;

		Message msg = handler.obtainMessage();
		msg.what = 69;
		msg.obj = txSpeed;
		
		handler.sendMessage(msg);
	}
}
