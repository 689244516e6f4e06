package app.support;

/**
 * One element of a channel's content; ChannelBase keeps an empty array of them. Nothing more is
 * asked of it.
 *
 * @param <T> the element's value
 */
public interface Element<T> {
}
