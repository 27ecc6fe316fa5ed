package com.garvira.start;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: boots MainApplication and MainActivity under Robolectric, then plays the JS side, one call
 * "Module.method [json args]" a line from -Dcalls=FILE (else standard input), printing what reaches JS.
 * "${name}" in a line stands for a value of the stand-ins started here (e.g. ${cloudPort}).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() throws Exception {
    Map<String, String> values = new LinkedHashMap<>();
    AppHarness app = AppHarness.boot();
    System.out.println("started: modules " + app.modules().keySet() + (app.activity == null ? "" : ", MainActivity resumed"));
    print(app.lines());
    String file = System.getProperty("calls");
    try (BufferedReader in = new BufferedReader(file == null || file.isEmpty()
        ? new InputStreamReader(System.in) : new FileReader(file))) {
      for (String line; (line = in.readLine()) != null; ) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) continue;
        for (Map.Entry<String, String> v : values.entrySet()) line = line.replace("${" + v.getKey() + "}", v.getValue());
        System.out.println("> " + line);
        try {
          print(app.call(line));
        } catch (Exception e) {
          System.out.println("error " + e);
        }
      }
    }
    print(app.news());
  }

  private static void print(Iterable<String> lines) {
    for (String l : lines) System.out.println(l);
    System.out.flush();
  }
}
