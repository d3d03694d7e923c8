/*
 * Produces a browser User-Agent string by picking one of the stored templates at random. Every $N
 * marker in it is replaced with a random integer from 0 to N inclusive, so each call can yield a
 * different version string.
 */
package bee.cloud.ri.http;

import bee.tool.Tool;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 浏览器头
 */
public class Agent {
    private static final Pattern RandomPtn =  Pattern.compile("\\$(\\d+)");
    private static final List<String> list = new ArrayList<>();

    static {
        list.add("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/$1000.$100 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36 Edg/$200.$10.$2000.$100");
        list.add("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:$200.$100) Gecko/20100101 Firefox/$200.$100");
    }

    private Agent() {}

    private static int random(int min,int max) {
        // Math.random is in [0,1), so scaling by max-min+1 and truncating gives an inclusive
        // range; e.g. (0,1) yields 0 or 1.
        int num = min + ((int) (Math.random() * ((max - min) + 1)));
        return num;
    }

    public static String getAgent() {
        int index = random(0,list.size() -1); //得到浏览器头
        String agent = list.get(index);
        Matcher m = RandomPtn.matcher(agent);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            // $100 becomes a number from 0 to 100; the replacement holds only digits, so
            // appendReplacement sees no group references.
            int max = Tool.Format.strToInt(m.group(1));
            int rdm = random(0,max);
            m.appendReplacement(result, "" + rdm);
        }
        m.appendTail(result);
        return result.toString();
    }
}
