package standin;

// Stands in for a MongoDB server: mongo-java-server's in-memory backend on 127.0.0.1 at the port args[0].

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	public static void main(String[] args) {
		new MongoServer(new MemoryBackend()).bind("127.0.0.1", Integer.parseInt(args[0]));
	}
}
