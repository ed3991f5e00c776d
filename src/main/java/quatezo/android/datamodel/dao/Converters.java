package quatezo.android.datamodel.dao;

import java.util.Date;

import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatPeers;
import quatezo.android.datamodel.ChatRoom;

/**
 * Static converters between database and wire formats and the model types used by the Room
 * entities.
 */
public class Converters {

    /**
     * Convert timestamp from database format to Date.
     *
     * Implements Room TypeConverter. see {@link androidx.room.TypeConverter}
     */
    public static Date fromTimestamp(Long value) {
        // A null column maps to a null Date; otherwise the value is epoch milliseconds, for
        // example 0 is 1970-01-01T00:00:00Z.
        return value == null ? null : new Date(value);
    }

    /**
     * Convert Date to database timestamp format.
     *
     * Implements Room TypeConverter. see {@link androidx.room.TypeConverter}
     */
    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }


    /**
     * Convert Subscription State from json (string representation/wire protocol)
     * to Enum Object.
     *
     * Implements Room TypeConverter. see {@link androidx.room.TypeConverter}
     */
    public static ChatPeers.SubscriptionState toSubscriptionState(String subscriptionState) {
        return ChatPeers.SubscriptionState.fromString(subscriptionState);
    }

    /**
     * Convert Subscription State Enum Object
     * to string (json) representation.
     *
     * Implements Room TypeConverter. see {@link androidx.room.TypeConverter}
     */
    public static String fromSubscriptionState(ChatPeers.SubscriptionState subscriptionState) {
        // Throws NullPointerException if the state is null; the enum-to-string converters below
        // behave the same way.
        return subscriptionState.toString();
    }

    /**
     * Convert GroupMember Role from json (string representation/wire protocol)
     * to Enum Object.
     *
     * Implements Room TypeConverter. see {@link androidx.room.TypeConverter}
     */
    public static ChatRoom.Role toRole(String role) {
        return ChatRoom.Role.fromString(role);
    }

    /**
     * Convert GroupMember Role Enum Object
     * to string (json) representation.
     *
     * Implements Room TypeConverter. see {@link androidx.room.TypeConverter}
     */
    public static String fromRole(ChatRoom.Role role) {
        return role.toString();
    }

    /**
     * Convert Message Type from json (string representation/wire protocol)
     * to Enum Object.
     *
     * Implements Room TypeConverter. see {@link androidx.room.TypeConverter}
     */
    public static ChatMessage.Type toChatMessageType(String chatMessageType) {
        return ChatMessage.Type.fromString(chatMessageType);
    }

    /**
     * Convert Message Type Enum Object
     * to string (json) representation.
     *
     * Implements Room TypeConverter. see {@link androidx.room.TypeConverter}
     */
    public static String fromChatMessageType(ChatMessage.Type chatMessageType) {
        return chatMessageType.toString();
    }

    /**
     * Convert Message State from json (string representation/wire protocol)
     * to Enum Object.
     *
     * Implements Room TypeConverter. see {@link androidx.room.TypeConverter}
     */
    public static ChatMessage.State toChatMessageState(String chatMessageState) {
        return ChatMessage.State.fromString(chatMessageState);
    }

    /**
     * Convert Message State Enum Object
     * to string (json) representation.
     *
     * Implements Room TypeConverter. see {@link androidx.room.TypeConverter}
     */
    public static String fromChatMessageState(ChatMessage.State chatMessageState) {
        return chatMessageState.toString();
    }


}
