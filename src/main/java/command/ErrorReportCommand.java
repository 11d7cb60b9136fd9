/*
 * Builds an ErrorReportRequest from the comment, the stored phone number, the alarm id of the push
 * that asked for it and the text of every log file, then sends it through ServerClient. It reads
 * files synchronously; as a Runnable it can go to CommandExecutor, which runs it off the main
 * thread. The listener learns only whether the server accepted the report.
 */
package command;

import com.obrazo.alarmnew.model.Push;
import com.obrazo.alarmnew.model.request.ErrorReportRequest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import logging.AppLogger;

/**
 * Sends the server a problem report: the comment and the app's log files (files/logs, written by
 * the logback set-up in ObrazoApplication), oldest file first.
 */
public class ErrorReportCommand implements Runnable {

    public interface Listener {
        void onReportSent(boolean sent);
    }

    private final AppLogger logger = AppLogger.getLogger(ErrorReportCommand.class);
    private final CommandContext commandContext;
    private final String comment;
    private final Push push;
    private final Listener listener;

    /**
     * push is the push that asked for the report, or null; listener may be null.
     */
    public ErrorReportCommand(CommandContext commandContext, String comment, Push push, Listener listener) {
        this.commandContext = commandContext;
        this.comment = comment;
        this.push = push;
        this.listener = listener;
    }

    @Override
    public void run() {
        ErrorReportRequest request = new ErrorReportRequest();
        request.setComment(comment);
        request.setPhonenumber(commandContext.getSettings().getStringOrNull("phonenumber"));
        request.setAlarmid(push == null ? null : push.getAlarmId());
        request.setLog(readLogs());
        commandContext.getServer().send(request, (accepted, response) -> {
            if (listener != null) {
                listener.onReportSent(accepted);
            }
        });
    }

    private String readLogs() {
        // listFiles gives null when the directory is missing or unreadable, which yields an empty
        // log that is still sent.
        File[] files = new File(commandContext.getContext().getFilesDir(), "logs").listFiles();
        StringBuilder log = new StringBuilder();
        if (files != null) {
            // File compares by path name, so the files are joined in the order of their names.
            Arrays.sort(files);
            for (File file : files) {
                try {
                    log.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    logger.error("could not read " + file, e);
                }
            }
        }
        return log.toString();
    }
}
