/*
 * Stand-in for the Javacord client library (Discord can not be reached here): the chat is the console.
 */
package org.javacord.api.entity.message;

import org.javacord.api.entity.user.User;

import java.util.List;

/**
 * Has no getContent, unlike Javacord's Message; the text shows only through toString.
 */
public class Message
{
    private final long id;
    private final MessageAuthor author;
    private final String content;
    private final List<User> mentionedUsers;

    public Message(long id, boolean fromYourself, String content, List<User> mentionedUsers)
    {
        this.id = id;
        this.author = new MessageAuthor(fromYourself);
        this.content = content;
        this.mentionedUsers = mentionedUsers;
    }

    public MessageAuthor getAuthor()
    {
        return author;
    }

    public List<User> getMentionedUsers()
    {
        return mentionedUsers;
    }

    @Override
    public String toString()
    {
        return "Message (id: " + id + ", content: " + content + ")";
    }
}
