package QuareNor;

import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;

/**
 * Carries chat messages to MYSQLDatahandler: buffers the texts that the intake learns from, and
 * answers a message with the reply that MYSQLDatahandler selects.
 */
public class MessageResponseHandler
{
    private static ConcurrentMap<Integer, String> str = new MapMaker().concurrencyLevel(2).makeMap();

    public static ConcurrentMap<Integer, String> getStr()
    {
        return str;
    }

    public static void setStr(ConcurrentMap<Integer, String> str)
    {
        MessageResponseHandler.str = str;
    }

    public static void getMessage(String message)
    {
        str.put(str.size() + 1, message);
    }

    public static String selectReponseMessage(String toString) throws CustomError
    {
        ConcurrentMap<Integer, String> str1 = new MapMaker().concurrencyLevel(2).makeMap();
        str1.put(str1.size() + 1, toString);
        str1 = MYSQLDatahandler.cutContent(str1);
        String strreturn = "";
        for (String str2 : str1.values())
        {
            strreturn = str2;
        }
        return MYSQLDatahandler.instance.getResponseMsg(strreturn);
    }
}
