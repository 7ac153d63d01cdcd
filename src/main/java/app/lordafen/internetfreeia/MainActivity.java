/*
 * Starts the Capacitor web app, taking all behaviour from BridgeActivity unchanged.
 */
package app.lordafen.internetfreeia;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
}
