package id.pritafen.sulingsunda;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as minutes and seconds, for example 75000 as "1:15".
     */
    static String format(int milliseconds) {
        // Negative times show as 0:00, and minutes run past 59, as in 62:05.
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
