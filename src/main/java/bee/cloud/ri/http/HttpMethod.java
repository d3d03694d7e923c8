/*
 * Shared state and behaviour for the GET, POST, PUT and DELETE request classes: a url, parameters,
 * headers, an optional JSON or multipart body and an optional RequestConfig, set through chained
 * setters. Values may contain @#name# placeholders that toUrl, getParams and getJsonParams expand
 * from the variable map, seeded with serial=1 and the time, or else from the parameters. A
 * placeholder containing + - * / or % is evaluated as arithmetic. Subclasses call toUrl, getParams
 * or toEntity, then initHttp, before executing on the client. setUrl resets everything except
 * encoding and request config, so it must come first.
 */
package bee.cloud.ri.http;

import bee.tool.Calc;
import bee.tool.Tool;
import bee.tool.string.Format;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;

abstract class HttpMethod implements Http {
    //链接
    private String url;
    //参数变量
    private final Map<String,String> variable;
    //参数集合
    private JsonNode jsonParams;
    private String strJsonParams;
    private Multipart multipart = null;
    private final Map<String,String> params;
    private Map<String,String> headers;
    /**
     * Supplied by the caller and used by every execute; flushClient forwards to it.
     */
    protected final HttpClient client;
    private RequestConfig config;
    //编码
    private String encoding = "UTF-8";
    /**
     * Matches @#name# lazily, so in @#a#@#b# the groups are a and b; the first # after the opening
     * marker ends the name.
     */
    private static Pattern pattern = Pattern.compile("\\@#(.*?)#");
    /**
     * A placeholder whose name contains any of these operator characters is evaluated by turnExp
     * rather than looked up.
     */
    private static Pattern pexp = Pattern.compile("[\\+\\-\\*\\/%]");

    protected HttpMethod(HttpClient client) {
        this.client = client;
        variable = new HashMap<>();
        params = new HashMap<>();
        headers = new HashMap<>();
        init();
    }

    private void init() {
        // Default variables; setUrl clears and re-seeds them, so time records when the url was
        // last set.
        variable.put("serial", "1");
        variable.put("time", System.currentTimeMillis() + "");
    }

    public Http setJsonParams(JsonNode jsonParams) {
        this.jsonParams = jsonParams;
        return this;
    }

    public void flushClient() {
        client.flush();
    }

    @Override
    public Http setHeaders(Map<String, String> headers) {
        // Merges into the existing headers; setUrl and clearParams clear them.
        this.headers.putAll(headers);
        return this;
    }

    @Override
    public JsonNode getJsonParams() {
        // Works on the serialized text. For each top-level field whose key is also a variable or
        // parameter name, every placeholder in the whole JSON is replaced; if no key matches,
        // placeholders stay as written. The text is then reparsed, and null is returned if the
        // result is not valid JSON.
        if(jsonParams==null) {
            return null;
        }else{
            String json= jsonParams.toString();
            Iterator<Map.Entry<String, JsonNode>> it= jsonParams.fields();
            while (it.hasNext()){
                Map.Entry<String, JsonNode> entry=it.next();
                if(variable.containsKey(entry.getKey())||params.containsKey(entry.getKey())){
                    Matcher m = pattern.matcher(json);
                    while (m.find()) {
                        String k = m.group(1);
                        if (pexp.matcher(k).find()) {
                            // String.replace swaps every occurrence at once while the matcher
                            // keeps scanning the unmodified original, so a placeholder met again
                            // later is already gone and the replace does nothing.
                            json=json.replace("@#"+k+"#", "___e_x_p___").replace("___e_x_p___", turnExp(k));
                        }else{
                            // Variables take precedence over parameters of the same name.
                            json=json.replace("@#"+k+"#",variable.containsKey(k)?variable.get(k):params.get(k));
                        }
                    }
                }
            }
            ObjectMapper om = new ObjectMapper();
            try {
                JsonNode jn = om.readTree(json);
                return jn;
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public Http setUrl(String url) {
        this.url = url;
        // A new url discards all variables, parameters, headers and bodies of the previous
        // request; encoding and request config survive.
        variable.clear();
        params.clear();
        headers.clear();
        multipart = null;
        strJsonParams = null;
        jsonParams = null;
        init();
        return this;
    }

    public String getUrl() {
        return this.url;
    }

    public Http setEncoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    public String getEncoding() {
        return this.encoding;
    }

    public Http setVarible(String key, String value) {
        variable.put(key, value);
        return this;
    }

    /**
     * Null values are ignored rather than stored. Dates go through Tool.Format.format with pattern
     * yyyy-MM-dd HH:mm:ss, and any other value is stored through toString.
     */
    public Http setParam(String key, Object value) {
        if (value == null)
            return this;
        if (value instanceof Date)
            value = Tool.Format.format(value, "yyyy-MM-dd HH:mm:ss");
        params.put(key, value.toString());
        return this;
    }

    public Http setParamStr(String key, String value){
        if (value == null)
            return this;
        params.put(key, value);
        return this;
    }

    public Http setParam(Map<String, String> params) {
        // Copies the values as given, placeholders included, without the null filtering of
        // setParam.
        this.params.putAll(params);
        return this;
    }

    public List<NameValuePair> getFormparams() {
        List<NameValuePair> formparams = new ArrayList<>();
        // Built from getParams, so form fields carry expanded values.
        Map<String,String> params = getParams();
        for (Map.Entry<String,String> entry:params.entrySet())
            formparams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        return formparams;
    }

    /**
     * Body priority: JSON string, then multipart, then expanded JSON node, then form fields; any
     * failure is rethrown as an unchecked exception.
     */
    protected HttpEntity toEntity() {
        try {
            // Expanded before the body is chosen, so the JSON node is processed even when the
            // string or multipart body wins.
            JsonNode jn=this.getJsonParams();
            if(Format.noEmpty(this.getJsonStrParams())){
                StringEntity entity= new StringEntity(this.getJsonStrParams(), "utf-8");
                entity.setContentEncoding("UTF-8");
                entity.setContentType("application/json");
                return entity;
            }else
            if(getMultipart()!=null){
                Multipart m=getMultipart();
                FileBody fileBody=new FileBody(m.getFile());
                // Only the multipart file is sent, as a part named media.
                HttpEntity entity = MultipartEntityBuilder.create().addPart("media", fileBody).build();
                return entity;
            }else
            if(jn!= null){
                String json=jn.toString();
                StringEntity entity= new StringEntity(json, "utf-8");
                entity.setContentType("application/json");
                return entity;
            }else{
                // Fallback when no JSON or multipart body is set: url-encoded parameters in the
                // configured encoding, which may be an empty form.
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(this.getFormparams(), this.getEncoding());
                return entity;
            }
        }catch (Exception e) {
            throw new IllegalStateException("Unable to build request body", e);
        }
    }

    public Map<String, String> getParams() {
        // Returns a new map with the placeholders in each value expanded and leaves the stored map
        // raw. Lookups read the raw map, so a parameter that refers to another parameter receives
        // its unexpanded text. Every placeholder must name a variable or parameter; otherwise the
        // null replacement makes String.replace throw a NullPointerException.
        Map<String,String> params = new HashMap<>();
        for (Map.Entry<String,String> entry:this.params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Matcher m = pattern.matcher(value);
            while (m.find()) {
                String k = m.group(1);
                if (pexp.matcher(k).find()) {
                    value = value.replace("@#"+k+"#", "___e_x_p___").replace("___e_x_p___", turnExp(k));
                }else{
                    value = value.replace("@#" + k + "#", variable.containsKey(k) ? variable.get(k) : this.params.get(k));
                }
            }
            params.put(key, value);
        }
        return params;
    }

    public Map<String, String> getParam() {
        // The live stored map with raw values, unlike the expanded copy from getParams.
        return this.params;
    }

    public Object getParam(String key) {
        return this.params.get(key);
    }

    public Http setHeader(String key, String value) {
        this.headers.put(key,value);
        return this;
    }

    public Http setRequestConfig(RequestConfig config) {
        this.config = config;
        return this;
    }

    public Http clearParams() {
        // Keeps the url, variables and bodies; only parameters, headers and request config are
        // dropped.
        params.clear();
        headers.clear();
        config = null;
        return this;
    }
    //计算表达式
    private String turnExp(String exp) {
        // Operands are found by removing parentheses and splitting on operators; e.g.
        // (serial+time)/2 yields serial, time and 2, and only the names present in the variables
        // or parameters are bound as doubles. Calc.calculate evaluates the expression, and
        // longValue truncates the result to a whole number. A bound value that is not numeric
        // makes parseDouble throw.
        Map<String,Double> variables = new HashMap<>();
        String nExp = exp;
        for (String k:nExp.replaceAll("[()]", "").replaceAll("[\\+\\-\\*/%]", "&").split("&")) {
            if (variable.containsKey(k) || params.containsKey(k)) {
                String value = variable.containsKey(k) ? variable.get(k) : params.get(k);
                variables.put(k, Double.parseDouble(value));
            }
        }
        Double val = Calc.calculate(nExp, variables);
        variables.clear();variables = null;
        return val.longValue() + "";
    }

    protected String toUrl() {
        // Expands placeholders the same way as getParams; e.g. with the default variables, a url
        // ending in ?s=@#serial# ends in ?s=1.
        String nUrl = this.url;
        Matcher m = pattern.matcher(nUrl);
        while (m.find()) {
            String key = m.group(1);
            if (pexp.matcher(key).find()) {
                nUrl = nUrl.replace("@#"+key+"#", "___e_x_p___").replace("___e_x_p___", turnExp(key));
            }else{
                nUrl = nUrl.replace("@#" + key + "#", variable.containsKey(key) ? variable.get(key) : params.get(key));
            }
        }
        return nUrl;
    }

    /**
     * Adds every stored header and applies the request config only when one was set, leaving the
     * request's own config otherwise.
     */
    protected <T extends HttpRequestBase> void initHttp(T http) {
        for (Map.Entry<String,String> entry:headers.entrySet())
            http.addHeader(entry.getKey(), entry.getValue());
        if (config != null)
            http.setConfig(config);
    }

    @Override
    public Http setJsonStrParams(String strJsonParams) {
        this.strJsonParams= strJsonParams;
        return this;
    }

    @Override
    public String getJsonStrParams() {
        return strJsonParams;
    }

    @Override
    public Http setMultipart(Multipart multipart) {
        this.multipart= multipart;
        return this;
    }

    @Override
    public Multipart getMultipart() {
        return multipart;
    }
}
