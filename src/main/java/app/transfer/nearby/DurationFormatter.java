/*
 * Formats a count of seconds as a readable string of hours, minutes and seconds, with plural
 * units.
 */
package app.transfer.nearby;

import app.text.FileSizeFormatter;

public class DurationFormatter extends FileSizeFormatter {
	/**
	 * 格式化时间 
	 * */
	public static String formatDuration(long duration) {
		// Values up to 60 stay in seconds, so 60 gives "60Secs". 3661 gives 61 minutes, which
		// becomes "1H 1Min 1Sec".
		if (duration <= 60) {
			return formatUnit(duration, "Sec");
		} else {
			long sec = duration % 60;
			long min = duration / 60;
			if (min <= 60) {
				return formatUnit(min, "Min") +" " + formatUnit(sec, "Sec");
			} else {
				long hour = min / 60;
				min = min % 60;
				return formatUnit(hour, "H") + " " + formatUnit(min, "Min") +" " + formatUnit(sec, "Sec");
			}
		}
	}
	
	public static String formatUnit(long duration, String unit) {
		StringBuilder sb = new StringBuilder();
		sb.append(duration);
		// Only values above 1 are plural, so 0 prints "0Sec".
		if (duration > 1) {
			sb.append(unit).append("s");
		} else {
			sb.append(unit);
		}
		return sb.toString();
	}
}
