/*
 * 学生听写服务器的小型可用替代品的一部分：读入 stubs/data 里的数据（测试类路径下的 /server-data/）。
 * 文本文件以 Tab 分隔，# 开头的行是注释。
 */
package appserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Data {
	/** 课程：ID、年级、标题、说明，分组 */
	static class Lesson {
		String id, grade, title, desc;
		List<Group> groups = new ArrayList<Group>();
	}

	/** 分组：标题，每项 {字, 拼音, 组词} */
	static class Group {
		String title;
		List<String[]> items = new ArrayList<String[]>();
	}

	/** 班级：ID、城市、学校、年级、班级，作业课程ID */
	static class Clazz {
		String id, city, school, grade, name;
		List<String> lessons = new ArrayList<String>();
	}

	/** 离线数据包：ID、年级、标题、说明、文件夹、费用、更新时间，ShengZi.txt 的明文行 */
	static class Pack {
		String id, grade, title, desc, folder, cost, time;
		List<String> lines;
	}

	List<String[]> words = new ArrayList<String[]>(); // {字, 拼音, 组词}
	List<Lesson> lessons = new ArrayList<Lesson>();
	List<Clazz> classes = new ArrayList<Clazz>();
	List<Pack> packs = new ArrayList<Pack>();
	List<String[]> users = new ArrayList<String[]>(); // {手机号, 姓名, 余额, 红包}

	static Data load() throws IOException {
		Data d = new Data();
		for (String line : lines("words.txt")) {
			d.words.add(line.split("\t"));
		}
		Lesson lesson = null;
		Group group = null;
		for (String line : lines("lessons.txt")) {
			String[] f = line.split("\t");
			if (f[0].equals("lesson")) {
				lesson = new Lesson();
				lesson.id = f[1];
				lesson.grade = f[2];
				lesson.title = f[3];
				lesson.desc = f[4];
				d.lessons.add(lesson);
			} else if (f[0].equals("group")) {
				group = new Group();
				group.title = f[1];
				lesson.groups.add(group);
			} else {
				group.items.add(f);
			}
		}
		for (String line : lines("classes.txt")) {
			String[] f = line.split("\t");
			Clazz c = new Clazz();
			c.id = f[0];
			c.city = f[1];
			c.school = f[2];
			c.grade = f[3];
			c.name = f[4];
			c.lessons.addAll(Arrays.asList(f[5].split(",")));
			d.classes.add(c);
		}
		for (String line : lines("offline.txt")) {
			String[] f = line.split("\t");
			Pack p = new Pack();
			p.id = f[0];
			p.grade = f[1];
			p.title = f[2];
			p.desc = f[3];
			p.folder = f[4];
			p.cost = f[5];
			p.time = f[6];
			p.lines = lines("packages/" + p.folder + "/ShengZi.txt");
			d.packs.add(p);
		}
		for (String line : lines("users.txt")) {
			d.users.add(line.split("\t"));
		}
		return d;
	}

	Lesson lesson(String id) {
		for (Lesson l : lessons) {
			if (l.id.equals(id)) return l;
		}
		return null;
	}

	Pack pack(String id, String folder) {
		for (Pack p : packs) {
			if (p.id.equals(id) || p.folder.equals(folder)) return p;
		}
		return null;
	}

	/** 数据文件的非空、非注释行 */
	static List<String> lines(String name) throws IOException {
		byte[] b = bytes(name);
		if (b == null) throw new IOException("server data missing: " + name);
		List<String> list = new ArrayList<String>();
		for (String line : new String(b, StandardCharsets.UTF_8).split("\r?\n")) {
			if (line.length() > 0 && !line.startsWith("#")) list.add(line);
		}
		return list;
	}

	/** 数据文件的字节，没有时为 null */
	static byte[] bytes(String name) throws IOException {
		InputStream in = Data.class.getResourceAsStream("/server-data/" + name);
		if (in == null) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
