/*
 * Runtime-visible annotation for message-handler types that picks a message group, a topic within
 * it, a tag filter within the topic and a broadcast flag. Without explicit values the group and
 * topic are "default", the tag is "*" and broadcast is off.
 */
package bee.cloud.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Title：消息处理器</p>
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface Msg {

    public final static String DefaultGroup = "default";

    public final static String DefaultTopic = "default";

    /**
     * Default tag "*", used by tag() when no filter is given.
     */
    public final static String DefaultTag = "*";

    /**
     * 获取消息组，不同消息组不共享数据
     *
     * @return
     */
    String group() default DefaultGroup;

    /**
     * 获取消息主题，只能在此主题之中共享
     *
     * @return
     */
    String topic() default DefaultTopic;

    /**
     * 获取消息标签，可以过滤同一主题的消息
     *
     * @return
     */
    String tag() default DefaultTag;

    /**
     * 是否是广播型的消息,此群组下所有监听同一topic的都会收到
     *
     * @return
     */
    boolean isBroadcast() default false;
}
