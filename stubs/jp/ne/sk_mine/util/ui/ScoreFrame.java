// Stand-in for the jp.ne.sk_mine helper library's score registration window, which cannot be
// had: registers the score on the score server (scoreserver.ScoreServer stands in for it) and
// shows the ranking.
package jp.ne.sk_mine.util.ui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import jp.ne.sk_mine.util.WindowFuncs;

public class ScoreFrame extends JFrame {
    private static final long serialVersionUID = 1L;
    private static final int TIMEOUT_MS = 10000;

    private final String registerUrl_;
    private final String registerUserUrl_;
    private final String charTable_;
    private final int score_;
    private final String info_;
    private String rankingUrl_;
    /** Set on the event thread only. */
    private boolean finished_;
    private JTextField nameField_;
    private JPasswordField passField_;
    private JButton registerButton_;
    private JTextArea answerArea_;

    public ScoreFrame(String registerUrl, String registerUserUrl, String charTable, int score, String info) {
        super("スコア登録");
        registerUrl_ = registerUrl;
        registerUserUrl_ = registerUserUrl;
        charTable_ = charTable;
        score_ = score;
        info_ = info;
    }

    public void setRankingUrl(String url) {
        rankingUrl_ = url;
    }

    /** Builds the window: the score, the name and password fields, the buttons and the answer. */
    public void setup() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                finished_ = true;
            }

            @Override
            public void windowClosed(WindowEvent e) {
                finished_ = true;
            }
        });

        JPanel fields = new JPanel(new GridLayout(3, 2, 4, 4));
        fields.add(new JLabel("スコア"));
        fields.add(new JLabel(String.valueOf(score_)));
        fields.add(new JLabel("名前"));
        nameField_ = new JTextField(16);
        fields.add(nameField_);
        fields.add(new JLabel("パスワード"));
        passField_ = new JPasswordField(16);
        fields.add(passField_);

        registerButton_ = new JButton("登録");
        registerButton_.addActionListener(e -> _register());
        JButton userButton = new JButton("ユーザー登録");
        userButton.addActionListener(e -> _openRegisterUserPage());
        JButton rankingButton = new JButton("ランキング");
        rankingButton.addActionListener(e -> _showRanking());
        rankingButton.setEnabled(rankingUrl_ != null);
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(registerButton_);
        buttons.add(userButton);
        buttons.add(rankingButton);

        answerArea_ = new JTextArea(8, 32);
        answerArea_.setEditable(false);

        JPanel top = new JPanel(new BorderLayout());
        top.add(fields, BorderLayout.CENTER);
        top.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(answerArea_), BorderLayout.CENTER);
        pack();
        WindowFuncs.centering(this);
    }

    /** True once a score was registered or the window closed. */
    public boolean isFinished() {
        return finished_;
    }

    private void _register() {
        String name = nameField_.getText().trim();
        String pass = new String(passField_.getPassword());
        if (name.isEmpty() || pass.isEmpty()) {
            answerArea_.setText("名前とパスワードを入力してください");
            return;
        }
        String body = "name=" + _encode(name) + "&pass=" + _encode(pass)
                + "&data=" + _encode(_encipher(score_ + ":" + info_));
        registerButton_.setEnabled(false);
        answerArea_.setText("登録中...");
        _inBackground(() -> _request(registerUrl_, body), answer -> {
            if ("OK".equals(answer.trim())) {
                finished_ = true;
                answerArea_.setText("登録しました\n" + answer);
            } else {
                registerButton_.setEnabled(true);
            }
        });
    }

    private void _showRanking() {
        answerArea_.setText("ランキングを取得中...");
        _inBackground(() -> _request(rankingUrl_, null), null);
    }

    private void _openRegisterUserPage() {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            _inBackground(() -> {
                Desktop.getDesktop().browse(new URI(registerUserUrl_));
                return "ブラウザでユーザー登録ページを開きました\n" + registerUserUrl_;
            }, null);
        } else {
            answerArea_.setText("ユーザー登録はこのページで行ってください\n" + registerUserUrl_);
        }
    }

    /** Runs the call off the event thread, then shows its answer (or error) in the window. */
    private void _inBackground(Callable<String> call, Consumer<String> after) {
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                return call.call();
            }

            @Override
            protected void done() {
                String answer;
                try {
                    answer = get();
                } catch (ExecutionException e) {
                    answer = "通信エラー: " + e.getCause();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    answer = "中断されました";
                }
                answerArea_.setText(answer);
                answerArea_.setCaretPosition(0);
                if (after != null) {
                    after.accept(answer);
                }
            }
        }.execute();
    }

    /** The i-th character c becomes the table's character (indexOf(c) + i + 1) mod its length. */
    private String _encipher(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        int n = charTable_.length();
        for (int i = 0; i < s.length(); i++) {
            int idx = charTable_.indexOf(s.charAt(i));
            // A character missing from the table could not be deciphered: it is sent as it is.
            sb.append(idx < 0 ? s.charAt(i) : charTable_.charAt((idx + i + 1) % n));
        }
        return sb.toString();
    }

    private static String _encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** A GET, or a form-urlencoded POST when body is not null; the answer's text. */
    private static String _request(String url, String body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                con.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = con.getResponseCode();
            InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
            String text = "";
            if (in != null) {
                try (InputStream is = in) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    is.transferTo(buf);
                    text = buf.toString(StandardCharsets.UTF_8);
                }
            }
            return code < 400 ? text : "HTTP " + code + "\n" + text;
        } finally {
            con.disconnect();
        }
    }
}
