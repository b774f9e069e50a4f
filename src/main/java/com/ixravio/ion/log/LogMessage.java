package com.ixravio.ion.log;

import android.annotation.SuppressLint;
import android.util.Log;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Represents a simple log message.
 * 
 */
public class LogMessage {
	/**
	 * The log level.
	 */
	public final int level;

	/**
	 * The log tag.
	 */
	public final String tag;

	/**
	 * The log message.
	 */
	private final String message;

	/**
	 * The log throwable.
	 */
	private final Throwable throwable;

	/**
	 * The date at which the LogMessage was created.
	 */
	private final ZonedDateTime date;

	/**
	 * The identity of the current thread. This is a unique number for the
	 * thread. See {@link Thread#getId()}.
	 */
	private final long threadId;

	/**
	 * The thread priority. See {@link Thread#getPriority()}.
	 */
	private final int threadPriority;

	/**
	 * The thread name. See {@link Thread#getName()}.
	 */
	private final String threadName;

	/**
	 * The thread group name. See
	 * {@link java.lang.ThreadGroup#getName()}.
	 */
	private final String threadGroupName;

	/**
	 * The human readable format for the date of the log message.
	 */
	private static final DateTimeFormatter FORMAT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss.SSS z", new Locale("en", "US"));

	/**
	 * The pid in which the log was created.
	 */
	private static final int processId;

	static {
		// Read once when the class loads and shared by every message.
		processId = android.os.Process.myPid();
	}

	/**
	 * Creates a new LogMessage.
	 * 
	 * @param tag
	 *            the log tag.
	 * @param message
	 *            the log message.
	 * @param level
	 *            the log level.
	 * @param throwable
	 *            the log throwable. May be null.
	 */
	public LogMessage(final String tag, final String message, final int level,
			final Throwable throwable) {
		this.level = level;
		this.tag = tag;
		this.message = message;
		this.throwable = throwable;

		// Thread details come from the calling thread now, because formatting may later run on a
		// different thread.
		final Thread thread = Thread.currentThread();
		// The time is taken in GMT when the message is built, not when it is formatted. FORMAT
		// prints the zone name along with it.
		this.date = ZonedDateTime.now(ZoneId.of("Etc/GMT"));
		this.threadId = thread.getId();
		this.threadPriority = thread.getPriority();
		this.threadName = thread.getName();
		// A terminated thread can report no group, so an empty name is stored instead.
		this.threadGroupName = thread.getThreadGroup() != null
				? thread.getThreadGroup().getName()
				: "";
	}

	/**
	 * Converts an I/O log level to a {@link String}.
	 * 
	 * @param level
	 *            the log level.
	 * @return the converted value.
	 */
	private static String getLogLevelString(final int level) {
		// Levels outside the six Log constants get an empty prefix rather than an error.
		final String logLevelString;
		switch (level) {
		case Log.VERBOSE:
			logLevelString = "V/";
			break;
		case Log.DEBUG:
			logLevelString = "D/";
			break;
		case Log.INFO:
			logLevelString = "I/";
			break;
		case Log.WARN:
			logLevelString = "W/";
			break;
		case Log.ERROR:
			logLevelString = "E/";
			break;
		case Log.ASSERT:
			logLevelString = "A/";
			break;
		default:
			logLevelString = "";
			break;
		}
		return logLevelString;
	}

	/**
	 * Gets a string representation of the info about the thread that generated
	 * the log. This method is thread safe.
	 * 
	 * @return the <code>String</code>.
	 */
	@SuppressLint("DefaultLocale")
	private String getThreadInfo() {
		// For example "Thread-12[main,5,main] ". The trailing space separates this from the
		// message that follows.
		return String.format("Thread-%d[%s,%s,%s] ", this.threadId,
				this.threadName, this.threadPriority, this.threadGroupName);
	}

	/**
	 * Creates a human readable string of this log message for the logcat.
	 * 
	 * @return the formatted log message.
	 */
	@SuppressLint("DefaultLocale")
	public String toLogcatString() {
		return this.getThreadInfo() + this.message;
	}

	/**
	 * Creates a human readable string of this log message.
	 *
	 * @return the formatted log message.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		String throwableMsg = "";
		if (this.throwable != null) {
			throwableMsg = "\n" + Log.getStackTraceString(this.throwable);
		}

		// %5d pads the pid to five places, so pid 812 prints as "(  812)". Without a throwable the
		// string ends in a space.
		return String.format("%s %s %s (%5d): %s %s %s",
				this.date.format(FORMAT),
				getLogLevelString(this.level), this.tag, processId, this.getThreadInfo(),
				this.message, throwableMsg);
	}

}
