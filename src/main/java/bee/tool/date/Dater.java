/*
 * Wraps one Calendar set to ISO week rules, fills it from text or time values, and reads calendar
 * parts back out; getBetween separately turns keywords into start and end text. Each factory
 * builds a new instance, though getCalendar hands out the live calendar. Parsing normalises the
 * text, strips a zone suffix, then tries full dates, compact digits, time-only forms and finally
 * epoch milliseconds, in that order. A range shifts a copy of now, or of a parsed anchor, by unit
 * offsets, truncates both ends to the unit's start, and makes the end inclusive by stepping one
 * unit forward and one second back.
 */
package bee.tool.date;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bee.tool.err.BeeException;

/**
 * 日期对象（Tool.Dater 与之为同一个类）：解析日期文本，取年月日季周等部分；getBetween 把时间关键字转为区间。
 * 周按 ISO 规则（周一为一周第一天），星期几 1=周一 … 7=周日。
 */
public class Dater {
	/** 星期几：周一 / 星期三 / 礼拜天，group(2) 为 一..六/天/日 */
	public static final Pattern PTN_WEEKDAY_KEY = Pattern.compile("^(周|星期|礼拜)([一二三四五六天日])$");
	/** 每月几号：15号 / 15日，group(1) 为日 */
	public static final Pattern PTN_DAY_OF_MONTH_KEY = Pattern.compile("^(\\d{1,2})(号|日)$");
	/** 按日期格式取值：格式=值，如 MM=03、yyyy-MM=2024-03，group(1) 为日期格式，group(2) 为值 */
	public static final Pattern PTN_AGGR_KEY = Pattern.compile("^([yMdHhmswE]+(?:[-/: ][yMdHhmswE]+)*)=(.+)$");

	/**
	 * Groups are 1 year, 2 month, 3 day, 4 hour, 5 minute, 6 second and 7 fraction; each part is
	 * optional only together with everything after it, so "2024-03-05 10" has an hour but no
	 * minute.
	 */
	private static final Pattern DATE = Pattern.compile(
			"^(\\d{4})(?:-(\\d{1,2})(?:-(\\d{1,2}))?)?(?:[ T](\\d{1,2})(?::(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,9}))?)?)?)?$");
	/**
	 * Eight digits give a date, and twelve or fourteen add hour, minute and an optional second;
	 * its six groups line up with DATE's first six.
	 */
	private static final Pattern COMPACT = Pattern.compile("^(\\d{4})(\\d{2})(\\d{2})(?:(\\d{2})(\\d{2})(\\d{2})?)?$");
	private static final Pattern TIME = Pattern.compile("^(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,9}))?)?$");
	/**
	 * Sign, count and a lowercase unit letter, such as "-3d" or "+2w"; an uppercase unit does not
	 * match.
	 */
	private static final Pattern RELATIVE = Pattern.compile("^([+-])(\\d+)([hdwmqy])$");
	private static final Pattern QUARTER = Pattern.compile("^(\\d{4})[Qq]([1-4])$");
	private static final Pattern WEEK = Pattern.compile("^(\\d{4})[Ww](\\d{1,2})$");
	/**
	 * Used with find, so it only picks up "Z", "+08:00" or "+0800" at the very end of the text.
	 */
	private static final Pattern ZONE = Pattern.compile("(Z|[+-]\\d{2}:?\\d{2})$");

	private final Calendar cal = newCalendar();

	protected Dater() {
	}

	/**
	 * Monday as first day plus at least four days in the first week gives ISO numbering, so
	 * 2024-12-30 falls in week 1 of week-year 2025.
	 */
	private static Calendar newCalendar() {
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setMinimalDaysInFirstWeek(4);
		return c;
	}

	// ------------------------------ 构造 ------------------------------
	public static Dater instence() {
		return instence(System.currentTimeMillis());
	}

	public static Dater instence(long time) {
		Dater d = new Dater();
		d.cal.setTimeInMillis(time);
		return d;
	}

	public static Dater instence(LocalDate date) {
		return instence(date.atStartOfDay());
	}

	public static Dater instence(LocalDateTime time) {
		return instence(time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}

	/**
	 * 解析日期文本：yyyy[-MM[-dd]][ HH[:mm[:ss[.SSS]]]]（'/'、'.'、年月日 亦可作分隔，可带 T 与时区后缀），
	 * yyyyMMdd[HHmm[ss]]，HH:mm[:ss]（日期为 1970-01-01），或毫秒数。无法解析时抛 BeeException。
	 */
	public static Dater instence(String text) {
		if (text == null || text.trim().isEmpty()) throw new BeeException("日期不能为空");
		// Example: "2024年3月5日" becomes "2024-3-5", and "2024/03/05" becomes "2024-03-05".
		String s = text.trim().replace('/', '-').replace("年", "-").replace("月", "-").replace("日", "");
		Matcher z = ZONE.matcher(s);
		String zone = z.find() ? z.group(1) : null;
		// The suffix is cut off because none of the date patterns accept it; zoned applies it
		// afterwards.
		s = (zone == null ? s : s.substring(0, z.start())).trim();
		// Turns "2024.3.5" into "2024-3-5", and drops the trailing dash that "2024年3月" leaves as
		// "2024-3-".
		s = s.replaceAll("^(\\d{4})\\.(\\d{1,2})\\.(\\d{1,2})", "$1-$2-$3").replaceAll("-$", "");
		Matcher m;
		// DATE has seven groups and COMPACT six, hence the groupCount checks: compact text never
		// supplies milliseconds. Missing parts default to month 1, day 1 and time zero.
		if ((m = DATE.matcher(s)).matches() || (m = COMPACT.matcher(s)).matches()) {
			return zoned(of(num(m.group(1), 1970), num(m.group(2), 1), num(m.group(3), 1), num(m.group(4), 0), num(m.group(5), 0),
					m.groupCount() >= 6 ? num(m.group(6), 0) : 0, m.groupCount() >= 7 ? millis(m.group(7)) : 0), zone);
		}
		if ((m = TIME.matcher(s)).matches()) {
			return zoned(of(1970, 1, 1, num(m.group(1), 0), num(m.group(2), 0), num(m.group(3), 0), millis(m.group(4))), zone);
		}
		// Reached only after the date forms fail, so eight digits are read as yyyyMMdd; only nine
		// or more digits, optionally negative, count as epoch milliseconds.
		if (s.matches("^-?\\d{9,}$")) return instence(Long.parseLong(s));
		throw new BeeException("无法识别的日期[{}]", text);
	}

	private static Dater of(int y, int mo, int d, int h, int mi, int s, int ms) {
		Dater dt = new Dater();
		// clear() drops the current time so unset fields start at zero; a default Calendar is
		// lenient, so a value such as day 32 rolls into the next month instead of failing.
		dt.cal.clear();
		dt.cal.set(y, mo - 1, d, h, mi, s);
		dt.cal.set(Calendar.MILLISECOND, ms);
		return dt;
	}

	/** 按文本所带时区偏移计算时刻（字段值尚未换算为时刻），之后日历恢复原时区 */
	private static Dater zoned(Dater d, String zone) {
		if (zone == null) return d;
		TimeZone def = d.cal.getTimeZone();
		d.cal.setTimeZone(TimeZone.getTimeZone(ZoneOffset.of(zone)));
		// Example: "2024-03-05T10:00+08:00" fixes the instant at 02:00 UTC, and after the zone is
		// restored the fields show that instant in local time.
		d.cal.getTimeInMillis();
		d.cal.setTimeZone(def);
		return d;
	}

	private static int num(String s, int def) {
		return s == null ? def : Integer.parseInt(s);
	}

	private static int millis(String frac) {
		// Pads and keeps three digits: "5" gives 500, and "123456" gives 123.
		return frac == null ? 0 : Integer.parseInt((frac + "00").substring(0, 3));
	}

	// ------------------------------ 取值 ------------------------------
	public Calendar getCalendar() {
		return cal;
	}

	public Date getDate() {
		return cal.getTime();
	}

	public long getTime() {
		return cal.getTimeInMillis();
	}

	public Timestamp getTimestamp() {
		return new Timestamp(cal.getTimeInMillis());
	}

	public int getYear() {
		return cal.get(Calendar.YEAR);
	}

	public int getMonth() {
		return cal.get(Calendar.MONTH) + 1;
	}

	public int getMonthOfYear() {
		return getMonth();
	}

	public int getDay() {
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	public int getDayOfMonth() {
		return getDay();
	}

	public int getQuarter() {
		// Uses the zero-based month: May is 4, and 4 / 3 + 1 gives quarter 2.
		return cal.get(Calendar.MONTH) / 3 + 1;
	}

	/** 一年中的第几周（ISO） */
	public int getWeek() {
		return cal.get(Calendar.WEEK_OF_YEAR);
	}

	public int getWeekOfYear() {
		return getWeek();
	}

	/** 一年中的第几天 */
	public int getDayOfYear() {
		return cal.get(Calendar.DAY_OF_YEAR);
	}

	/** 星期几：1=周一 … 7=周日 */
	public int getDayOfWeek() {
		int d = cal.get(Calendar.DAY_OF_WEEK);
		// Calendar counts Sunday as 1 and Monday as 2, so subtracting one maps Monday to 1, and
		// Sunday is moved to 7.
		return d == Calendar.SUNDAY ? 7 : d - 1;
	}

	/** 一月中的第几周 */
	public int getWeekOfMonth() {
		return cal.get(Calendar.WEEK_OF_MONTH);
	}

	/** 周所属年份*100 + 周数，如 202405 */
	public int getYearWeek() {
		// Uses the week-year so a week that crosses New Year stays whole: 2024-12-30 gives 202501,
		// not 202401.
		return cal.getWeekYear() * 100 + getWeek();
	}

	/** 年*1000 + 月*10 + 月中周数，如 2024034 */
	public int getYearMonthWeek() {
		// Example: 2024-03 in week 4 of the month gives 2024 * 1000 + 3 * 10 + 4 = 2024034.
		return getYear() * 1000 + getMonth() * 10 + getWeekOfMonth();
	}

	@Override
	public String toString() {
		return DateUtil.formatDate(getDate(), null);
	}

	// ------------------------------ 区间 ------------------------------
	/** 时间区间，起止为 yyyy-MM-dd HH:mm:ss 文本 */
	public static class Between {
		public final String start;
		public final String end;

		public Between(String start, String end) {
			this.start = start;
			this.end = end;
		}

		/** "start,end" */
		@Override
		public String toString() {
			return start + "," + end;
		}
	}

	/**
	 * 时间关键字转区间：
	 * today/今天、yesterday/昨天、tomorrow/明天；thisweek/本周、lastweek/上周、nextweek/下周；
	 * thismonth/本月、lastmonth/上月、nextmonth/下月；thisquarter/本季度、lastquarter/上季度、nextquarter/下季度；
	 * thisyear/今年/本年、lastyear/去年、nextyear/明年；
	 * -N[h|d|w|m|q|y]：过去 N 小时/天/周/月/季/年到现在所在单位末，+N…：现在所在单位初到未来 N 个单位末；
	 * yyyy、yyyy-MM、yyyy-MM-dd、yyyy-MM-dd HH、yyyyQn、yyyyWnn：该年/月/日/小时/季度/周；
	 * 其他完整时间：起止相同；无法识别时原样作为起止。
	 */
	public static Between getBetween(String key) {
		// A null or blank key ends in the fallback branch and returns an empty range.
		String k = key == null ? "" : key.trim();
		Calendar c = newCalendar();
		// unit holds a Calendar field constant, or -1 for quarters, which Calendar lacks; from and
		// to are offsets in that unit for the start and the end, and zero means the current unit.
		int unit, from = 0, to = 0;
		switch (k.toLowerCase()) {
		case "today": case "今天": unit = Calendar.DAY_OF_MONTH; break;
		case "yesterday": case "昨天": unit = Calendar.DAY_OF_MONTH; from = to = -1; break;
		case "tomorrow": case "明天": unit = Calendar.DAY_OF_MONTH; from = to = 1; break;
		case "thisweek": case "本周": unit = Calendar.WEEK_OF_YEAR; break;
		case "lastweek": case "上周": unit = Calendar.WEEK_OF_YEAR; from = to = -1; break;
		case "nextweek": case "下周": unit = Calendar.WEEK_OF_YEAR; from = to = 1; break;
		case "thismonth": case "本月": unit = Calendar.MONTH; break;
		case "lastmonth": case "上月": unit = Calendar.MONTH; from = to = -1; break;
		case "nextmonth": case "下月": unit = Calendar.MONTH; from = to = 1; break;
		case "thisquarter": case "本季度": unit = -1; break;
		case "lastquarter": case "上季度": unit = -1; from = to = -1; break;
		case "nextquarter": case "下季度": unit = -1; from = to = 1; break;
		case "thisyear": case "今年": case "本年": unit = Calendar.YEAR; break;
		case "lastyear": case "去年": unit = Calendar.YEAR; from = to = -1; break;
		case "nextyear": case "明年": unit = Calendar.YEAR; from = to = 1; break;
		default:
			Matcher m;
			if ((m = RELATIVE.matcher(k)).matches()) {
				// Example at 2024-03-15 10:20: "-3d" gives from = -3 and to = 0, so the range is
				// 2024-03-12 00:00:00 to 2024-03-15 23:59:59; "+2w" runs from this Monday to the
				// Sunday two weeks ahead.
				int n = Integer.parseInt(m.group(2));
				unit = "h".equals(m.group(3)) ? Calendar.HOUR_OF_DAY : "d".equals(m.group(3)) ? Calendar.DAY_OF_MONTH
						: "w".equals(m.group(3)) ? Calendar.WEEK_OF_YEAR : "m".equals(m.group(3)) ? Calendar.MONTH
								: "q".equals(m.group(3)) ? -1 : Calendar.YEAR;
				if ("-".equals(m.group(1))) from = -n;
				else to = n;
			} else if ((m = QUARTER.matcher(k)).matches()) {
				c.clear();
				// "2024Q2" sets month 3 (April), giving 2024-04-01 00:00:00 to 2024-06-30
				// 23:59:59.
				c.set(Integer.parseInt(m.group(1)), (Integer.parseInt(m.group(2)) - 1) * 3, 1);
				unit = -1;
			} else if ((m = WEEK.matcher(k)).matches()) {
				c.clear();
				// With the ISO settings, "2024W05" anchors on Monday 2024-01-29 and ends on Sunday
				// 2024-02-04 at 23:59:59.
				c.setWeekDate(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Calendar.MONDAY);
				unit = Calendar.WEEK_OF_YEAR;
			} else if ((m = DATE.matcher(k.replace('/', '-'))).matches() && m.group(5) == null) {
				c.clear();
				c.set(Integer.parseInt(m.group(1)), num(m.group(2), 1) - 1, num(m.group(3), 1), num(m.group(4), 0), 0, 0);
				unit = m.group(4) != null ? Calendar.HOUR_OF_DAY : m.group(3) != null ? Calendar.DAY_OF_MONTH
						: m.group(2) != null ? Calendar.MONTH : Calendar.YEAR;
			} else {
				try {
					// Text that parses becomes a zero-length range at that instant; text that does
					// not parse is returned as given for both ends.
					String t = instence(k).toString();
					return new Between(t, t);
				} catch (BeeException e) {
					return new Between(k, k);
				}
			}
		}
		// Each end is shifted before it is truncated, so the day clamping done by Calendar.add
		// (Mar 31 minus one month gives Feb 29) cannot change the result.
		Calendar start = (Calendar) c.clone(), end = (Calendar) c.clone();
		add(start, unit, from);
		add(end, unit, to);
		truncate(start, unit);
		truncate(end, unit);
		// Example: "lastmonth" on 2024-03-15 truncates the end to 2024-02-01, steps to 2024-03-01,
		// and ends at 2024-02-29 23:59:59.
		add(end, unit, 1);
		end.add(Calendar.SECOND, -1);
		return new Between(DateUtil.formatDate(start.getTime(), null), DateUtil.formatDate(end.getTime(), null));
	}

	/** unit 为 -1 时表示季度 */
	private static void add(Calendar c, int unit, int n) {
		if (unit == -1) c.add(Calendar.MONTH, 3 * n);
		else c.add(unit, n);
	}

	/** 截到单位的开始 */
	private static void truncate(Calendar c, int unit) {
		// Fields are cleared from the smallest up, and the method returns once the unit's own
		// level is reached, so an hour unit keeps its hour and a day unit keeps its date.
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		if (unit == Calendar.HOUR_OF_DAY) return;
		c.set(Calendar.HOUR_OF_DAY, 0);
		if (unit == Calendar.DAY_OF_MONTH) return;
		if (unit == Calendar.WEEK_OF_YEAR) {
			// Steps back to Monday: Monday (2) gives (2 + 5) % 7 = 0 days back, and Sunday (1)
			// gives 6 days back.
			c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
			return;
		}
		c.set(Calendar.DAY_OF_MONTH, 1);
		// The day is already 1, so the quarter's first month lands on its first day: May becomes
		// month 3, which is April 1.
		if (unit == -1) c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
		else if (unit == Calendar.YEAR) c.set(Calendar.MONTH, 0);
	}
}
