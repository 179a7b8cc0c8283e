/*
 * Runs one external command and returns its standard output as text; one shared instance serves
 * all callers.
 */
package com.pelronor.hybird.md.engine.easyprotector;

import com.pelronor.hybird.md.engine.util.MDModlueUtil;

/**
 * 执行 shell 命令，返回其标准输出
 */
public class CommandUtil {
    private static final CommandUtil instance = new CommandUtil();

    public static CommandUtil getSingleInstance() {
        return instance;
    }

    /**
     * @return 命令的标准输出；命令无法执行时为 null
     */
    public String exec(String command) {
        Process process = null;
        try {
            // Runtime.exec splits the string on whitespace and runs it without a shell. Stdout is
            // read to the end before waitFor and is decoded with the platform charset. Any failure
            // gives null, and finally destroys any process that was started.
            process = Runtime.getRuntime().exec(command);
            byte[] out = MDModlueUtil.readAll(process.getInputStream());
            process.waitFor();
            return new String(out);
        } catch (Exception e) {
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
