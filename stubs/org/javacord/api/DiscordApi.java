/*
 * Stand-in for the Javacord client library (Discord can not be reached here): the chat is the console.
 * Once a listener is added, each line on standard input is a message from one user, written
 * "Category/channel: text", or "channel: text" for a channel in no category, or "DM: text" for a
 * direct message to the bot; "<@id>" in the text mentions the user with that id. The end of input
 * ends the chat.
 */
package org.javacord.api;

import org.javacord.api.entity.channel.ChannelCategory;
import org.javacord.api.entity.channel.ServerTextChannel;
import org.javacord.api.entity.channel.TextChannel;
import org.javacord.api.entity.message.Message;
import org.javacord.api.entity.user.User;
import org.javacord.api.event.message.MessageCreateEvent;
import org.javacord.api.listener.message.MessageCreateListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscordApi
{
    private static final Pattern MENTION = Pattern.compile("<@!?(\\d+)>");
    private final User yourself = new User("100000000000000001");
    private final User consoleUser = new User("100000000000000002");
    private final List<MessageCreateListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, ServerTextChannel> channels = new ConcurrentHashMap<>();
    private final AtomicLong messageIds = new AtomicLong();
    private final TextChannel directChannel = new TextChannel()
    {
        @Override
        public void sendMessage(String content)
        {
            System.out.println("[DM] bot: " + content);
            dispatch(this, yourself, content);
        }
    };

    public User getYourself()
    {
        return yourself;
    }

    /**
     * Returns nothing, where Javacord returns a ListenerManager; only the first listener starts
     * the console reader, and a listener added later gets only the lines read after it.
     */
    public void addMessageCreateListener(MessageCreateListener listener)
    {
        listeners.add(listener);
        if (listeners.size() == 1)
        {
            new Thread(this::readConsole, "console chat").start();
        }
    }

    private void readConsole()
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)))
        {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                int colon = line.indexOf(": ");
                if (colon <= 0)
                {
                    System.out.println("write a message as Category/channel: text");
                    continue;
                }
                String path = line.substring(0, colon);
                TextChannel channel = path.equals("DM") ? directChannel : channels.computeIfAbsent(path, key ->
                {
                    int slash = key.lastIndexOf('/');
                    Optional<ChannelCategory> category = slash == -1 ? Optional.empty() : Optional.of(new ChannelCategory(key.substring(0, slash)));
                    return new ServerTextChannel(this, key, key.substring(slash + 1), category);
                });
                dispatch(channel, consoleUser, line.substring(colon + 2));
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        System.out.println("end of input: the chat is over");
    }

    /**
     * Hands a message written in the channel by the author to every listener, on this thread.
     */
    public void dispatch(TextChannel channel, User author, String content)
    {
        List<User> mentionedUsers = new ArrayList<>();
        Matcher matcher = MENTION.matcher(content);
        while (matcher.find())
        {
            mentionedUsers.add(matcher.group(1).equals(yourself.getIdAsString()) ? yourself : new User(matcher.group(1)));
        }
        Message message = new Message(messageIds.incrementAndGet(), author == yourself, content, mentionedUsers);
        MessageCreateEvent event = new MessageCreateEvent(message, channel);
        // Listeners run one after another on the calling thread, so a reply sent from inside a
        // listener is dispatched again before this loop goes on, whereas Javacord hands events to
        // its own threads.
        for (MessageCreateListener listener : listeners)
        {
            listener.onMessageCreate(event);
        }
    }
}
