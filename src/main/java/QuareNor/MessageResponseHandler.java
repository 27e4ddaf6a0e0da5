/*
 * Holds one shared, replaceable buffer of incoming texts keyed 1, 2, 3, and so on. It answers a
 * single message by passing it through MYSQLDatahandler.cutContent and handing the remaining text
 * to getResponseMsg on the shared instance.
 */
package QuareNor;

import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;

/**
 * Carries chat messages to MYSQLDatahandler: buffers the texts that the intake learns from, and
 * answers a message with the reply that MYSQLDatahandler selects.
 */
public class MessageResponseHandler
{
    private static ConcurrentMap<Integer, String> messageBuffer = new MapMaker().concurrencyLevel(2).makeMap();

    public static ConcurrentMap<Integer, String> getMessageBuffer()
    {
        return messageBuffer;
    }

    public static void setMessageBuffer(ConcurrentMap<Integer, String> messageBuffer)
    {
        MessageResponseHandler.messageBuffer = messageBuffer;
    }

    public static void addMessage(String message)
    {
        // The key is the current size plus 1, so with 3 entries the next key is 4; after an entry
        // is removed from the middle, the next key can match one already present and replace it.
        messageBuffer.put(messageBuffer.size() + 1, message);
    }

    public static String selectReponseMessage(String message) throws CustomError
    {
        ConcurrentMap<Integer, String> messages = new MapMaker().concurrencyLevel(2).makeMap();
        messages.put(messages.size() + 1, message);
        messages = MYSQLDatahandler.cutContent(messages);
        // The loop keeps the last value cutContent leaves; if it leaves none, getResponseMsg
        // receives the empty string.
        String content = "";
        for (String str : messages.values())
        {
            content = str;
        }
        return MYSQLDatahandler.instance.getResponseMsg(content);
    }
}
