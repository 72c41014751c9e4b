package com.prilaren.feedback.message;

/**
 * Kind of a chat message: plain text, a list of questions to pick from, or an ask prompt.
 * typeValue is the number stored with the message; unknown numbers read back as TEXT.
 */
public enum MessageType {
    TEXT(0),
    OPTION(1),
    ASK(2);

    public final int typeValue;

    MessageType(int typeValue) {
        this.typeValue = typeValue;
    }

    public static MessageType typeForInt(int value) {
        for (MessageType type : values()) {
            if (type.typeValue == value) {
                return type;
            }
        }
        return TEXT;
    }

    public static int typeValueByType(MessageType type) {
        return type == null ? TEXT.typeValue : type.typeValue;
    }
}
