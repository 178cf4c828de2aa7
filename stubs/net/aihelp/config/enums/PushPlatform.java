// Stand-in for AIHelp customer support (package net.aihelp), not the real library:
// the push service a push token belongs to.
package net.aihelp.config.enums;

public enum PushPlatform {
    FIREBASE
}
