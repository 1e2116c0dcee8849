/*
 * Lets a fragment send log events to an injected Logger. setLogger must be called before any log
 * method, because each one uses logger without a null check.
 */
package jp.gartador.deucehair.common.base;

import androidx.fragment.app.Fragment;

/**
 * ログ出力を Logger に委譲するフラグメント
 */
public abstract class LoggingFragment extends Fragment {

	public static interface Logger {
		void log(String event);
		void logTagged(String tag, String event, Object extra);
		void logWarning(String tag, String event, Object extra);
	}

	protected Logger logger;
	protected String tag;

	/**
	 * このフラグメントのタグ付きでイベントを記録する
	 * @param event
	 */
	public void logEvent(String event) {
		// The -1 is boxed to an Integer to fill the extra argument.
		logger.logTagged(tag, event, -1);
	}
	
	public void logEventDetail(String event, String detail) {
		this.logEventWith(event, detail, -1);
	}

	public void logEventWith(String event, String extra, Object object) {
		// The arguments pass through in order, so event fills logWarning's tag parameter and extra
		// fills its event parameter.
		logger.logWarning(event, extra, object);
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
}
