package bee.cloud.boot;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.After;
import bee.cloud.engine.db.annotation.BWork;
import bee.cloud.engine.util.Result;

/**
 * A test's own @BWork hook: after /demo/search it adds "hooked" with the name searched for.
 */
@BWork(path = "demo/search")
public class SearchHook implements After {

	@Override
	public boolean go(Result result, RequestParam data) {
		// String.valueOf turns a null name into the text "null" instead of putting null.
		result.put("hooked", String.valueOf(data.asText("name")));
		return false;
	}
}
