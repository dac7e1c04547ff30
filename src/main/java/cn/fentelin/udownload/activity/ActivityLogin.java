/*
 * Collects the NAS address, port, user and password and refuses a blank address or a blank user.
 * It then starts ActivityMain with the values as the HOST_KEY, PORT_KEY, USER_KEY and PASS_KEY
 * extras. When the box is ticked, it first stores the values and the remember state through
 * Configurations. While that state is set, onCreate forwards straight to ActivityMain and never
 * shows the form.
 */
package cn.fentelin.udownload.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cn.fentelin.udownload.R;
import cn.fentelin.udownload.util.Configurations;

public class ActivityLogin extends Activity {
    private EditText et_address;
    private EditText et_port;
    private EditText et_user;
    private EditText et_password;
    private CheckBox cb_remember;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the remember state on, ActivityMain reads the stored values itself.
        if (Configurations.getRememberState(this)) {
            startActivity(new Intent(this, ActivityMain.class));
            finish();
            return;
        }
        // requestWindowFeature has to be called before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        initView();
    }

    private void initView() {
        et_address = findViewById(R.id.et_address);
        et_port = findViewById(R.id.et_port);
        et_user = findViewById(R.id.et_user);
        et_password = findViewById(R.id.et_password);
        cb_remember = findViewById(R.id.cb_remember);
        // Logout removes only the password and the remember state, so the rest comes back here.
        et_address.setText(Configurations.getAddress(this));
        // setText(int) would read the port as a string resource id, so it is turned into text
        // first.
        et_port.setText(String.valueOf(Configurations.getPort(this)));
        et_user.setText(Configurations.getUser(this));
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
    }

    private void login() {
        // Address, port and user are trimmed, so a user of " " counts as empty; the password is
        // kept as typed, spaces included.
        String address = et_address.getText().toString().trim();
        String portText = et_port.getText().toString().trim();
        String user = et_user.getText().toString().trim();
        String password = et_password.getText().toString();
        if (address.isEmpty()) {
            Toast.makeText(this, R.string.address_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (user.isEmpty()) {
            Toast.makeText(this, R.string.user_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty port means 80; "8080" gives 8080.
        int port = portText.isEmpty() ? 80 : Integer.parseInt(portText);
        // With the box unticked nothing is written, and the values travel only in the extras.
        if (cb_remember.isChecked()) {
            Configurations.setAddress(address, this);
            Configurations.setPort(port, this);
            Configurations.setUser(user, this);
            Configurations.setPassword(password, this);
            Configurations.setRememberState(true, this);
        }
        Intent intent = new Intent(this, ActivityMain.class);
        intent.putExtra("HOST_KEY", address);
        intent.putExtra("PORT_KEY", port);
        intent.putExtra("USER_KEY", user);
        intent.putExtra("PASS_KEY", password);
        startActivity(intent);
        // Finishing keeps the form from staying beneath ActivityMain.
        finish();
    }

}
