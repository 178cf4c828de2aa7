// Stand-in for AIHelp customer support (package net.aihelp), not the real library:
// when an FAQ page offers a conversation.
package net.aihelp.config.enums;

public enum ShowConversationMoment {
    ALWAYS
}
