package ru.ep.sdo.concurrent;

import javax.swing.SwingUtilities;

/**
 * Задача, как DefaultTask, но done() вызова и проверка ошибки выполняются в потоке Swing, так как
 * меняют модели списков, за которыми следят слушатели Swing.
 */
public class SwingTask extends DefaultTask {

  public SwingTask(SDOCall sdoCall) {
    super(sdoCall);
  }

  protected void done() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        SwingTask.super.done();
      }
    });
  }
}
