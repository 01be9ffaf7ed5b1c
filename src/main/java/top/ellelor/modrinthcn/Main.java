/*
 * Builds a window whose panel stacks hint labels, a button that toggles the local server, and a
 * growing list of log labels; Main.log appends to that shared panel from any thread by queuing the
 * change on the Swing event thread, and a background loop keeps the grid's row count matched to
 * the panel height.
 */
package top.ellelor.modrinthcn;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Main {
    private static final GridLayout gridLayout = new GridLayout(13, 1);
    private static final JPanel panel = new JPanel(gridLayout);

    public static void main(String[] args) {
        JFrame frame = new JFrame("Modrinth 汉化站补丁");
        frame.setSize(400, 300);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        frame.setContentPane(panel);

        // 创建提示标签
        panel.add(new JLabel("请点击下方按钮启动服务器"));
        panel.add(new JLabel("完成登录注册等操作后即可关闭服务器"));

        // 创建按钮
        JButton button = new JButton("开关服务器");
        button.addActionListener(e -> Server.toggle());
        panel.add(button);

        // 创建日志部分标签
        panel.add(new JLabel("以下是服务器日志："));

        // 根据面板高度动态调整网格行数，每行约 30 像素
        new Thread(() -> {
            while (true) {
                SwingUtilities.invokeLater(() -> {
                    // A 300-pixel-high panel gives 10 rows; below 30 pixels it gives 0, which
                    // GridLayout accepts because the column count stays 1.
                    int rows = panel.getHeight() / 30;
                    if (gridLayout.getRows() != rows) {
                        gridLayout.setRows(rows);
                        panel.updateUI();
                    }
                });
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
        }).start();

        frame.setVisible(true);
    }

    public static void log(String log) {
        SwingUtilities.invokeLater(() -> {
            panel.add(new JLabel(log));
            panel.updateUI();
        });
    }
}
