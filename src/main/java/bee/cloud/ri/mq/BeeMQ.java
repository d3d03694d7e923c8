/*
 * Messaging backend contract for sending, batch-sending and broadcasting data bodies, and
 * registering receivers; constants name the search channel.
 */
package bee.cloud.ri.mq;

public interface BeeMQ {

	public static final String SEARCH_GROUP = "search";
	public static final String SEARCH_TOPIC = "search";
	public static final String SEARCH_TAG = "elasticsearch";

	public ACK send(final DataBody body);

	public ACK send(final DataBodys bodys);

	public ACK broadcast(final DataBody body);

	public void receive(Body body);

}
