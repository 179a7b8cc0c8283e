package com.pelronor.hybird.md.engine.easyprotector;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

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
            process = Runtime.getRuntime().exec(command);
            InputStream in = process.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            process.waitFor();
            return out.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
