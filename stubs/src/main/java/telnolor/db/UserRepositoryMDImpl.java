/*
 * Stand-in for the XMPP server's multi-domain user repository: one repository kept in memory.
 */
package telnolor.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.xmpp.jid.BareJID;

public class UserRepositoryMDImpl {

	private final UserRepository repo = new UserRepository() {
		private final Map<BareJID, Map<String, String>> users = new ConcurrentHashMap<>();

		@Override
		public boolean userExists(BareJID user) {
			return users.containsKey(user);
		}

		@Override
		public void addUser(BareJID user) {
			users.putIfAbsent(user, new ConcurrentHashMap<>());
		}

		@Override
		public String getData(BareJID user, String key) {
			return users.getOrDefault(user, Map.of()).get(key);
		}

		@Override
		public void setData(BareJID user, String key, String value) {
			Map<String, String> data = users.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
			if (value == null) {
				data.remove(key);
			} else {
				data.put(key, value);
			}
		}

		@Override
		public String getResourceUri() {
			return "memory:";
		}
	};

	/**
	 * The domain argument is ignored in this stub, which gives every domain the same in-memory
	 * repository, unlike the multi-domain repository, which picks the repository configured for
	 * the domain.
	 */
	public UserRepository getRepo(String domain) {
		return repo;
	}
}
