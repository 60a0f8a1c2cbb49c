package com.daltafen.smartscore.launcher;

/** Launcherens HOME-aktivitet, som BootReceiver starter: kiosk-webskærmen. */
public class HomeActivity extends WebActivity {
}
