package com.ixravio.ion.log;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * The logging utility for Ion apps.
 * 
 */
public final class Logger {

	/**
	 * The <code>Queue</code> for the log messages.
	 */
	private final static Queue<LogMessage> LOGS = new ArrayDeque<>();
	/**
	 * The number of logs to save in memory.
	 */
	private static int maxLogs = 100;
	/**
	 * The sync object for accessing the logs.
	 */
	private final static Object SYNC = new Object();
	/**
	 * Whether log messages are logged on the ADB logs.
	 */
	private static boolean logADB = false;
	/**
	 * The tag to log internal messages with.
	 */
	private static final String TAG = Logger.class.getSimpleName();

	/**
	 * The set of registered log handlers.
	 */
	private final static Set<LogHandler> logHandlers = new HashSet<>();

	/**
	 * Logs a debug message to the logs.
	 * 
	 * @param tag
	 *            the log tag.
	 * @param message
	 *            the log message.
	 */
	public static void d(final String tag, final String message) {
		log(Log.DEBUG, tag, message, null);
	}

	/**
	 * Logs an error message to the logs.
	 * 
	 * @param tag
	 *            the log tag.
	 * @param message
	 *            the log message.
	 */
	public static void e(final String tag, final String message) {
		log(Log.ERROR, tag, message, null);
	}

	/**
	 * Gets the logs for this execution. This should be called with a very small
	 * number of messages being logged as it returns all the memory.
	 * 
	 * @param logLevel
   *            the log level to use, Log.DEBUG etc for to search for.
	 * @return the list of logs as Strings.
	 */
	public static List<String> getLogs(final int logLevel) {
		final List<String> foundLogMessages;
		synchronized (SYNC) {
			foundLogMessages = new ArrayList<>();
			for (LogMessage logMessage : LOGS) {
				// This relies on the Log constants rising with severity, VERBOSE being lowest.
				// Passing Log.WARN returns WARN, ERROR and ASSERT entries.
				if (logMessage.level >= logLevel) {
					foundLogMessages.add(logMessage.toString());
				}
			}
		}
		return foundLogMessages;
	}

	/**
	 * Logs an informational message to the logs.
	 * 
	 * @param tag
	 *            the log tag.
	 * @param message
	 *            the log message.
	 */
	public static void i(final String tag, final String message) {
		log(Log.INFO, tag, message, null);
	}

	/**
	 * Logs a verbose message to the logs.
	 * 
	 * @param tag
	 *            the log tag.
	 * @param message
	 *            the log message.
	 */
	public static void v(final String tag, final String message) {
		log(Log.VERBOSE, tag, message, null);
	}

	/**
	 * Logs a warning message to the logs.
	 * 
	 * @param tag
	 *            the log tag.
	 * @param message
	 *            the log message.
	 */
	public static void w(final String tag, final String message) {
		log(Log.WARN, tag, message, null);
	}

	/**
	 * Logs a debug message to the logs.
	 * 
	 * @param tag
	 *            the log tag.
	 * @param message
	 *            the log message.
	 * @param throwable
	 *            the throwable to log.
	 */
	public static void d(final String tag, final String message,
			final Throwable throwable) {
		log(Log.DEBUG, tag, message, throwable);
	}

	/**
	 * Logs an error message to the logs.
	 * 
	 * @param tag
	 *            the log tag.
	 * @param message
	 *            the log message.
	 * @param throwable
	 *            the throwable to log.
	 */
	public static void e(final String tag, final String message,
			final Throwable throwable) {
		log(Log.ERROR, tag, message, throwable);
	}

	/**
	 * Logs an informational message to the logs.
	 * 
	 * @param tag
	 *            the log tag.
	 * @param message
	 *            the log message.
	 * @param throwable
	 *            the throwable to log.
	 */
	public static void i(final String tag, final String message,
			final Throwable throwable) {
		log(Log.INFO, tag, message, throwable);
	}

	/**
	 * Logs a verbose message to the logs.
	 * 
	 * @param tag
	 *            the log tag.
	 * @param message
	 *            the log message.
	 * @param throwable
	 *            the throwable to log.
	 */
	public static void v(final String tag, final String message,
			final Throwable throwable) {
		log(Log.VERBOSE, tag, message, throwable);
	}

	/**
	 * Logs a warning message to the logs.
	 * 
	 * @param tag
	 *            the log tag.
	 * @param message
	 *            the log message.
	 * @param throwable
	 *            the throwable to log.
	 */
	public static void w(final String tag, final String message,
			final Throwable throwable) {
		log(Log.WARN, tag, message, throwable);
	}

	/**
	 * Prevents instantiation of this utility class.
	 */
	private Logger() {
		super();
	}

	/**
	 * Logs a message.
	 * 
	 * @param level
	 *            the log level.
	 * @param tag
	 *            the log tag.
	 * @param message
	 *            the log message.
	 * @param throwable
	 *            the log throwable. May be null.
	 */
	private static void log(final int level, final String tag,
			final String message, final Throwable throwable) {
		// A null tag or message is dropped silently: it is neither stored nor passed to handlers.
		if (message == null || tag == null) {
			return;
		}

		final LogMessage logMessage = new LogMessage(tag, message, level,
				throwable);

		// Logcat output happens outside the lock, so its order across threads can differ from the
		// order in LOGS.
		if (logADB) {
			switch (logMessage.level) {
			case Log.DEBUG:
				Log.d(logMessage.tag, logMessage.toLogcatString(), throwable);
				break;
			case Log.ERROR:
			// Log.ASSERT and any unknown level go to logcat as errors.
			default:
				Log.e(logMessage.tag, logMessage.toLogcatString(), throwable);
				break;
			case Log.INFO:
				Log.i(logMessage.tag, logMessage.toLogcatString(), throwable);
				break;
			case Log.VERBOSE:
				Log.v(logMessage.tag, logMessage.toLogcatString(), throwable);
				break;
			case Log.WARN:
				Log.w(logMessage.tag, logMessage.toLogcatString(), throwable);
				break;
			}
		}

		synchronized (SYNC) {
			// Make sure we have enough space left:
			while (LOGS.size() >= maxLogs) {
				LOGS.poll();
			}

			LOGS.add(logMessage);
			// Handlers run while SYNC is held and in no defined order. They receive the original
			// arguments, not the LogMessage. A slow handler holds up every other thread that logs.
			for (LogHandler logHandler : logHandlers) {
				if (logHandler == null) {
					continue;
				}
				try {
					logHandler.log(level, tag, message, throwable);
				} catch (Exception badHandlerException) { //NOSONAR
					if (logADB) {
						Log.e(TAG, "Error submitting log to "
								+ logHandler.getClass().getSimpleName() + " "
								+ badHandlerException.getMessage());
					}
				}
			}
		}
	}

	/**
	 * @return true if the logger logs to ADB.
	 */
	public static boolean logADB() {
		return logADB;
	}

	/**
	 * Registers a {@link LogHandler} using the current logger.
	 * 
	 * @param logHandler
	 *            the log handler to register. May be <code>null</code>.
	 * 
	 */
	public static void registerLogHandler(final LogHandler logHandler) {
		synchronized (SYNC) {
			// A set, so registering the same handler twice has no further effect.
			logHandlers.add(logHandler);
		}
	}

	/**
	 * Resets the log messages being stored.
	 */
	public static void resetLogs() {
		synchronized (SYNC) {
			LOGS.clear();
			// This also removes every registered handler, not just the stored messages.
			logHandlers.clear();
		}
	}

	/**
	 * Sets whether log messages are logged to ADB messages. The default is
	 * false.
	 * 
	 * @param logADB
	 *            true to log to ADB.
	 */
	public static void setLogADB(final boolean logADB) {
		Logger.logADB = logADB;
	}

	/**
	 * Sets the number of logs to keep in memory. The default is 100.
	 * 
	 * @param maxLogs
	 *            the number of logs. Must be one or more.
	 */
	public static void setMaxLogs(final int maxLogs) {
		// Zero or negative values are ignored and the previous limit stays.
		if (maxLogs > 0) {
			synchronized (SYNC) {
				Logger.maxLogs = maxLogs;
			}
		}
	}

	/**
	 * Unregisters a {@link LogHandler} using the current logger.
	 * 
	 * @param logHandler
	 *            the log handler to unregister. May be <code>null</code>.
	 */
	public static void unregisterLogHandler(final LogHandler logHandler) {
		synchronized (SYNC) {
			logHandlers.remove(logHandler);
		}
	}

	/**
	 * Gets the logs for this execution. This should be called with a very small
	 * number of messages being logged as it returns all the memory.
	 *
	 * @return the list of logs as Strings.
	 */
	public static List<String> getLogs() {
		// VERBOSE is the lowest level, so every stored message is returned.
		return getLogs(Log.VERBOSE);
	}

}
