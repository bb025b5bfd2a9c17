package com.dordalix.match3garden.nativebridge

/**
 * Logging events relating to the bridge between the game and web app.
 */
enum class LoggingEvents(val event: String) {
    /**
     * Each constant carries the snake_case string in event; the string, not the enum name, is the
     * value passed on for logging.
     */
    RUN_ON_MAIN_THREAD("run_script_on_main_thread"),
    LOAD_URL("load_url"),
    RELOAD_WEB_VIEW("reload_web_view"),
    DISPATCH_JAVASCRIPT_CALL("dispatch_javascript_call"),
    ON_PAUSE_LOG_MESSAGE_QUEUE("on_pause_log_message_queue"),
    ON_RESUME_LOG_MESSAGE_QUEUE("on_resume_log_message_queue"),
    CALL_ADDED_TO_MESSAGE_QUEUE("call_added_to_message_queue")
}
