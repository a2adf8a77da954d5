package co.vellador.android;

/** The app's main screen, which LaunchActivity opens when the splash ends. */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity {
}
