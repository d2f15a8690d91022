package com._1c.ring.framework.impl.registry;

import java.io.Writer;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Helper util class.
 */
public final class YamlDumper {

    /**
     * Writes java object as yaml into writer.
     * @param data java object to serialize
     * @param pw writer
     * @throws YAMLException if error happens
     */
    public static void writeYaml(Object data, Writer pw) throws YAMLException{
        final DumperOptions options = new DumperOptions();
        // Four-space indent in block style gives one entry per line.
        options.setIndent(4);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
        // Line breaks follow the platform separator, so files written on Windows use CRLF.
        options.setLineBreak(yamlLineSeparator());

        Yaml yaml = new Yaml(options);
        yaml.dump(data, pw);
    }

    private YamlDumper() {
        //не используем конструктор для статических методов
    }

    private static DumperOptions.LineBreak yamlLineSeparator() {
        final String sep = System.lineSeparator();
        for (DumperOptions.LineBreak lb : DumperOptions.LineBreak.values()) {
            if (lb.getString().equals(sep)) {
                return lb;
            }
        }

        // Used when the platform separator matches none of the known breaks.
        return DumperOptions.LineBreak.UNIX;
    }

}
