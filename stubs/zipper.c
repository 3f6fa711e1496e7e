/*
 * Stand-in for the native archive engine behind ru.dornezo.zarchiver.archiver.C2JBridge
 * (libq2elink, libejnid, libcore0 and libzipper), which can't be had. It is built as libzipper;
 * the other three names are built empty so that C2JBridge's loadLibrary calls succeed. Only the
 * natives the app calls are here: load, cSetOption, cSetStatus, cList, cExtract and cCompres.
 * The archive work is handed on to libarchive, and password 7z, which libarchive neither writes
 * nor reads, to Debian's 7z (p7zip-full); results go back through C2JBridge's static j* callbacks,
 * as the callers expect. A 7z whose names are encrypted too is not read.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <dirent.h>
#include <fcntl.h>
#include <iconv.h>
#include <limits.h>
#include <locale.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

#define MES_UNKNOWN_FORMAT 1
#define MES_WRONG_PASSWORD 2
#define MES_CAN_NOT_ARCHIVE 3
#define MES_DATA_ERROR 6
#define MES_UNSUPORTED_METOD 7
#define ANSWER_NO 2
#define ANSWER_CANCEL 8
#define ANSWER_TO_ALL 16
#define TASKS 5

typedef struct {
	JNIEnv *env;
	jclass cls;
	jint task;
	/* whether jGetPassword was asked in this run, and its answer */
	int asked;
	char password[1024];
	/* a lone compressed file's one entry name, else ""; and a name converted from the code page */
	char lone[PATH_MAX];
	char name[PATH_MAX];
	/* while 7z gives the current entry: its process and the read end of its output, else 0 */
	pid_t pid;
	int fd;
	char chunk[65536];
} Task;

/* An overwrite answer given "to all" during the current run of each task, 0 for none. */
static int to_all[TASKS];
/* The code page of entry names that are not UTF-8, set by cSetOption(1, codepage). */
static char name_charset[48];

static void call_void(Task *t, const char *name, const char *sig, ...)
{
	va_list args;
	jmethodID m = (*t->env)->GetStaticMethodID(t->env, t->cls, name, sig);
	va_start(args, sig);
	(*t->env)->CallStaticVoidMethodV(t->env, t->cls, m, args);
	va_end(args);
	(*t->env)->ExceptionClear(t->env);
}

static jstring jstr(Task *t, const char *s)
{
	return (*t->env)->NewStringUTF(t->env, s);
}

static void set_text(Task *t, const char *name)
{
	call_void(t, "jSetProcessText", "(ILjava/lang/String;)V", t->task, jstr(t, name));
}

/* Reports every percent from the last one reported up to percent. */
static void set_percent(Task *t, int *last, long percent)
{
	while (*last < percent)
		call_void(t, "jSetProcessPercent", "(II)V", t->task, (jint) ++*last);
}

/* Reports the error, ends the task as failed and frees the archives. */
static jboolean fail(Task *t, int type, const char *text, struct archive *a, struct archive *w)
{
	call_void(t, "jShowMessage", "(IILjava/lang/String;Z)V", t->task, type, jstr(t, text ? text : ""), JNI_TRUE);
	call_void(t, "jSetTaskCompleted", "(IZ)V", t->task, JNI_FALSE);
	if (a)
		archive_read_free(a);
	if (w)
		archive_write_free(w);
	return JNI_FALSE;
}

static jboolean done(Task *t)
{
	call_void(t, "jSetTaskCompleted", "(IZ)V", t->task, JNI_TRUE);
	return JNI_TRUE;
}

static const char *utf(JNIEnv *env, jstring s);
static void unutf(JNIEnv *env, jstring s, const char *c);

/* libarchive asks when an entry needs a password: the GUI is asked once a run (jGetPassword). */
static const char *ask_password(struct archive *a, void *data)
{
	Task *t = data;
	jstring jpassword;
	const char *password;
	if (t->asked++)
		return NULL;
	jpassword = (jstring) (*t->env)->CallStaticObjectMethod(t->env, t->cls,
			(*t->env)->GetStaticMethodID(t->env, t->cls, "jGetPassword", "(I)Ljava/lang/String;"), t->task);
	(*t->env)->ExceptionClear(t->env);
	if (!jpassword)
		return NULL;
	password = utf(t->env, jpassword);
	snprintf(t->password, sizeof t->password, "%s", password);
	unutf(t->env, jpassword, password);
	return t->password;
}

/* Starts 7z with argv, without a shell, in folder dir if given; its output goes to out, else nowhere. */
static pid_t spawn_7z(char **argv, const char *dir, int out)
{
	pid_t pid = fork();
	if (pid == 0) {
		int null = open("/dev/null", O_RDWR);
		dup2(null, 0);
		dup2(out >= 0 ? out : null, 1);
		if (!dir || chdir(dir) == 0)
			execvp("7z", argv);
		_exit(127);
	}
	return pid;
}

/* Waits for 7z: whether it succeeded. */
static int waited_7z(pid_t pid)
{
	int status;
	return pid > 0 && waitpid(pid, &status, 0) == pid && WIFEXITED(status) && WEXITSTATUS(status) == 0;
}

/*
 * Opens the archive, or a compressed file that holds no archive (notes.txt.gz) as one entry named
 * after the file less its last extension (notes.txt), through the raw format. Else it reports a
 * recognised compression that can't be read as damaged, any other file as no archive, and ends
 * the task.
 */
static struct archive *open_reader(Task *t, const char *path, const char *password, int lone)
{
	struct archive *a = archive_read_new();
	archive_read_support_filter_all(a);
	if (lone)
		archive_read_support_format_raw(a);
	else
		archive_read_support_format_all(a);
	if (*password)
		archive_read_add_passphrase(a, password);
	archive_read_set_passphrase_callback(a, t, ask_password);
	if (archive_read_open_filename(a, path, 65536) == ARCHIVE_OK) {
		if (lone) {
			const char *base = strrchr(path, '/') ? strrchr(path, '/') + 1 : path;
			const char *dot = strrchr(base, '.');
			snprintf(t->lone, sizeof t->lone, "%.*s", (int) (dot && dot != base ? dot - base : strlen(base)), base);
		}
		return a;
	}
	/* The filters stay when only the format was unknown; a failing filter sets no system errno. */
	if (!lone && archive_filter_count(a) > 1) {
		archive_read_free(a);
		return open_reader(t, path, password, 1);
	}
	fail(t, archive_errno(a) < 0 ? MES_DATA_ERROR : MES_UNKNOWN_FORMAT, archive_error_string(a), a, NULL);
	return NULL;
}

/*
 * The entry's name in UTF-8, without a leading "/" or "./". A name that is not valid UTF-8 is
 * read in the code page of cSetOption.
 */
static const char *entry_name(Task *t, struct archive_entry *e)
{
	const char *name = archive_entry_pathname(e);
	if (*t->lone)
		return t->lone;
	if (!name)
		name = "";
	if (mbstowcs(NULL, name, 0) == (size_t) -1 && name_charset[0]) {
		char *in = (char *) name, *out = t->name;
		size_t in_left = strlen(name), out_left = sizeof t->name - 1;
		iconv_t cd = iconv_open("UTF-8", name_charset);
		if (cd != (iconv_t) -1) {
			iconv(cd, &in, &in_left, &out, &out_left);
			iconv_close(cd);
			*out = 0;
			name = t->name;
		}
	}
	while (*name == '/')
		name++;
	while (strncmp(name, "./", 2) == 0)
		name += 2;
	return name;
}

/* files is "" for all, else entries separated by backslashes; a folder brings its content. */
static int selected(const char *files, const char *name)
{
	const char *p = files;
	size_t name_len = strlen(name);
	if (name_len && name[name_len - 1] == '/')
		name_len--;
	if (!*files)
		return 1;
	while (*p) {
		const char *end = strchr(p, '\\');
		size_t len = end ? (size_t) (end - p) : strlen(p);
		const char *s = p;
		while (len && *s == '/')
			s++, len--;
		while (len && s[len - 1] == '/')
			len--;
		if (len && len <= name_len && strncmp(name, s, len) == 0 && (len == name_len || name[len] == '/'))
			return 1;
		p = end ? end + 1 : p + strlen(p);
	}
	return 0;
}

static const char *utf(JNIEnv *env, jstring s)
{
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
}

static void unutf(JNIEnv *env, jstring s, const char *c)
{
	if (s)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_ru_dornezo_zarchiver_archiver_C2JBridge_load(JNIEnv *env, jclass cls, jobject pm, jobject za)
{
	setlocale(LC_CTYPE, "C.UTF-8");
	(*env)->SetStaticBooleanField(env, cls, (*env)->GetStaticFieldID(env, cls, "bLoadLibrary", "Z"), JNI_TRUE);
}

JNIEXPORT void JNICALL Java_ru_dornezo_zarchiver_archiver_C2JBridge_cSetOption(JNIEnv *env, jclass cls, jint option, jint value)
{
	if (option == 1)
		snprintf(name_charset, sizeof name_charset, "CP%d", value);
}

JNIEXPORT void JNICALL Java_ru_dornezo_zarchiver_archiver_C2JBridge_cSetStatus(JNIEnv *env, jclass cls, jint task, jint status)
{
	to_all[task] = 0;
}

static jboolean list(Task *t, const char *path, const char *password)
{
	struct archive_entry *e;
	char buf[65536];
	int r;
	struct archive *a = open_reader(t, path, password, 0);
	if (!a)
		return JNI_FALSE;
	while ((r = archive_read_next_header(a, &e)) == ARCHIVE_OK || r == ARCHIVE_WARN) {
		la_ssize_t n = 0, size = archive_entry_size(e);
		/* a lone compressed file tells its size only when read through, which finds damage too */
		if (*t->lone)
			for (size = 0; (n = archive_read_data(a, buf, sizeof buf)) > 0; size += n)
				;
		if (n < 0)
			return fail(t, MES_DATA_ERROR, archive_error_string(a), a, NULL);
		call_void(t, "jAddFileToList", "(ILjava/lang/String;JIZZ)V", t->task, jstr(t, entry_name(t, e)),
				(jlong) size, (jint) archive_entry_mtime(e),
				archive_entry_filetype(e) == AE_IFDIR, archive_entry_is_encrypted(e) != 0);
	}
	if (r != ARCHIVE_EOF)
		return fail(t, MES_DATA_ERROR, archive_error_string(a), a, NULL);
	archive_read_free(a);
	return done(t);
}

JNIEXPORT jboolean JNICALL Java_ru_dornezo_zarchiver_archiver_C2JBridge_cList(JNIEnv *env, jclass cls, jint task, jstring jarchive, jstring jpassword)
{
	Task t = { env, cls, task, 0, "" };
	const char *archive = utf(env, jarchive), *password = utf(env, jpassword);
	jboolean ok = list(&t, archive, password);
	unutf(env, jarchive, archive);
	unutf(env, jpassword, password);
	return ok;
}

/* Asks the GUI through jAskOverwrite, unless an answer "to all" was given in this run. */
static int ask_overwrite(Task *t, const char *name, struct archive_entry *e, const char *path, struct stat *st)
{
	jint answer;
	if (to_all[t->task])
		return to_all[t->task];
	answer = (*t->env)->CallStaticIntMethod(t->env, t->cls,
			(*t->env)->GetStaticMethodID(t->env, t->cls, "jAskOverwrite", "(ILjava/lang/String;JILjava/lang/String;JI)I"),
			t->task, jstr(t, name), (jlong) archive_entry_size(e), (jint) archive_entry_mtime(e),
			jstr(t, path), (jlong) st->st_size, (jint) st->st_mtime);
	(*t->env)->ExceptionClear(t->env);
	if (answer & ANSWER_TO_ALL)
		to_all[t->task] = answer;
	return answer;
}

/*
 * The current entry's next block, from libarchive or, while 7z gives it, from 7z's output; a 7z
 * that fails is reported as a wrong passphrase at the output's end.
 */
static int read_block(Task *t, struct archive *a, const void **buf, size_t *size, la_int64_t *offset)
{
	ssize_t n;
	if (!t->pid)
		return archive_read_data_block(a, buf, size, offset);
	*offset += *size;
	*buf = t->chunk;
	n = read(t->fd, t->chunk, sizeof t->chunk);
	*size = n > 0 ? (size_t) n : 0;
	if (n > 0)
		return ARCHIVE_OK;
	close(t->fd);
	n = waited_7z(t->pid);
	t->pid = 0;
	if (n)
		return ARCHIVE_EOF;
	archive_set_error(a, -1, "7z: wrong passphrase or damaged data");
	return ARCHIVE_FATAL;
}

static jboolean extract(Task *t, const char *path, const char *ignore, const char *files, const char *target)
{
	char prefix[PATH_MAX] = "", out[PATH_MAX];
	struct archive_entry *e;
	struct stat st;
	const void *buf;
	size_t size;
	la_int64_t offset;
	int r, percent = -1;
	long total;
	struct archive *w, *a = open_reader(t, path, "", 0);
	if (!a)
		return JNI_FALSE;
	total = stat(path, &st) == 0 && st.st_size > 0 ? (long) st.st_size : 1;
	/* "-z" + a leading folder that is cut from the names written */
	if (strncmp(ignore, "-z", 2) == 0 && ignore[2])
		snprintf(prefix, sizeof prefix, "%s/", ignore + 2);
	w = archive_write_disk_new();
	archive_write_disk_set_options(w, ARCHIVE_EXTRACT_TIME);
	while ((r = archive_read_next_header(a, &e)) == ARCHIVE_OK || r == ARCHIVE_WARN) {
		const char *name = entry_name(t, e);
		if (!selected(files, name))
			continue;
		if (*prefix && strncmp(name, prefix, strlen(prefix)) == 0)
			name += strlen(prefix);
		if (!*name)
			continue;
		snprintf(out, sizeof out, "%s/%s", target, name);
		set_text(t, name);
		if (archive_entry_filetype(e) != AE_IFDIR && stat(out, &st) == 0) {
			int answer = ask_overwrite(t, name, e, out, &st);
			if (answer & ANSWER_CANCEL) {
				archive_read_free(a);
				archive_write_free(w);
				call_void(t, "jSetTaskCompleted", "(IZ)V", t->task, JNI_FALSE);
				return JNI_FALSE;
			}
			if (answer & ANSWER_NO)
				continue;
		}
		/* An encrypted 7z entry comes from 7z e -so -spd -pPASSWORD -- ARCHIVE NAME. */
		if (archive_format(a) == ARCHIVE_FORMAT_7ZIP && archive_entry_is_encrypted(e)) {
			char pass[sizeof t->password + 2];
			char *argv[] = { "7z", "e", "-so", "-spd", pass, "--", (char *) path, (char *) archive_entry_pathname(e), NULL };
			int fds[2];
			if (!t->asked)
				ask_password(a, t);
			snprintf(pass, sizeof pass, "-p%s", t->password);
			if (pipe2(fds, O_CLOEXEC) != 0)
				return fail(t, MES_DATA_ERROR, "pipe", a, w);
			t->pid = spawn_7z(argv, NULL, fds[1]);
			close(fds[1]);
			t->fd = fds[0];
		}
		/* The first block is read before the file is made: it may need the password. */
		size = offset = 0;
		r = read_block(t, a, &buf, &size, &offset);
		if (r == ARCHIVE_OK || r == ARCHIVE_EOF) {
			archive_entry_set_pathname(e, out);
			if (archive_write_header(w, e) != ARCHIVE_OK) {
				if (t->pid)
					close(t->fd), waited_7z(t->pid);
				return fail(t, MES_CAN_NOT_ARCHIVE, archive_error_string(w), a, w);
			}
			for (; r == ARCHIVE_OK; r = read_block(t, a, &buf, &size, &offset)) {
				archive_write_data_block(w, buf, size, offset);
				set_percent(t, &percent, archive_filter_bytes(a, -1) * 99 / total);
			}
			archive_write_finish_entry(w);
			if (r != ARCHIVE_EOF)
				unlink(out);
		}
		if (r != ARCHIVE_EOF) {
			const char *error = archive_error_string(a);
			return fail(t, error && strstr(error, "assphrase") ? MES_WRONG_PASSWORD : MES_DATA_ERROR, error, a, w);
		}
	}
	if (r != ARCHIVE_EOF)
		return fail(t, MES_DATA_ERROR, archive_error_string(a), a, w);
	archive_read_free(a);
	archive_write_free(w);
	set_percent(t, &percent, 100);
	return done(t);
}

/* Runs job with the four string arguments of cExtract or cCompres as UTF-8. */
static jboolean run(JNIEnv *env, jclass cls, jint task, jstring args[4],
		jboolean (*job)(Task *, const char *, const char *, const char *, const char *))
{
	Task t = { env, cls, task, 0, "" };
	const char *s[4];
	jboolean ok;
	int i;
	for (i = 0; i < 4; i++)
		s[i] = utf(env, args[i]);
	ok = job(&t, s[0], s[1], s[2], s[3]);
	for (i = 0; i < 4; i++)
		unutf(env, args[i], s[i]);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_ru_dornezo_zarchiver_archiver_C2JBridge_cExtract(JNIEnv *env, jclass cls, jint task, jstring archive, jstring ignore, jstring files, jstring target)
{
	jstring args[4] = { archive, ignore, files, target };
	return run(env, cls, task, args, extract);
}

/* Writes base/rel into the archive as rel, a folder with its content. */
static int add_path(Task *t, struct archive *w, const char *base, const char *rel)
{
	char full[PATH_MAX], name[PATH_MAX], buf[65536];
	struct stat st;
	struct archive_entry *e;
	int is_dir, ok = 1;
	snprintf(full, sizeof full, "%s/%s", base, rel);
	if (stat(full, &st) != 0)
		return 0;
	is_dir = S_ISDIR(st.st_mode);
	snprintf(name, sizeof name, is_dir ? "%s/" : "%s", rel);
	set_text(t, rel);
	e = archive_entry_new();
	archive_entry_copy_stat(e, &st);
	archive_entry_set_pathname(e, name);
	if (archive_write_header(w, e) != ARCHIVE_OK)
		ok = 0;
	archive_entry_free(e);
	if (ok && S_ISREG(st.st_mode)) {
		ssize_t n;
		int fd = open(full, O_RDONLY);
		if (fd < 0)
			return 0;
		while ((n = read(fd, buf, sizeof buf)) > 0)
			archive_write_data(w, buf, n);
		close(fd);
	}
	if (ok && is_dir) {
		struct dirent *d;
		DIR *dir = opendir(full);
		while (dir && ok && (d = readdir(dir)) != NULL) {
			if (strcmp(d->d_name, ".") && strcmp(d->d_name, "..")) {
				snprintf(name, sizeof name, "%s/%s", rel, d->d_name);
				ok = add_path(t, w, base, name);
			}
		}
		if (dir)
			closedir(dir);
	}
	return ok;
}

/*
 * A 7z with a password, which libarchive doesn't write, made in the base folder by
 * 7z a -t7z -mx=LEVEL -pPASSWORD -- ARCHIVE NAME...
 */
static jboolean compress_7z(Task *t, const char *path, int level, const char *password, const char *files, const char *base)
{
	char mx[16], pass[PATH_MAX + 2], *names = strdup(files), *name, *rest;
	char **argv = calloc(strlen(files) + 8, sizeof *argv);
	int argc = 0, percent = -1, ok;
	argv[argc++] = "7z";
	argv[argc++] = "a";
	argv[argc++] = "-t7z";
	snprintf(mx, sizeof mx, "-mx=%d", level);
	if (level >= 0)
		argv[argc++] = mx;
	snprintf(pass, sizeof pass, "-p%s", password);
	argv[argc++] = pass;
	argv[argc++] = "--";
	argv[argc++] = (char *) path;
	for (name = strtok_r(names, "\\", &rest); name; name = strtok_r(NULL, "\\", &rest))
		argv[argc++] = name;
	unlink(path);
	ok = waited_7z(spawn_7z(argv, base, -1));
	free(names);
	free(argv);
	if (!ok) {
		unlink(path);
		return fail(t, MES_CAN_NOT_ARCHIVE, "7z", NULL, NULL);
	}
	set_percent(t, &percent, 100);
	return done(t);
}

/* switches, joined by backslashes: -tzip or -t7z (else by the name's extension), -mx=N, and last
   -pPASS, which takes the rest of the string, backslashes too */
static jboolean compress(Task *t, const char *path, const char *switches, const char *files, const char *base)
{
	char token[PATH_MAX], option[64], password[PATH_MAX] = "";
	const char *p;
	int level = -1, seven, count = 0, n = 0, percent = -1;
	size_t len = strlen(path);
	struct archive *w = archive_write_new();
	seven = len > 3 && strcmp(path + len - 3, ".7z") == 0;
	for (p = switches; *p; p += len + (p[len] == '\\')) {
		len = strcspn(p, "\\");
		snprintf(token, sizeof token, "%.*s", (int) len, p);
		if (strncmp(token, "-t", 2) == 0)
			seven = strcmp(token, "-t7z") == 0;
		else if (strncmp(token, "-mx=", 4) == 0)
			sscanf(token + 4, "%d", &level);
		else if (strncmp(token, "-p", 2) == 0) {
			snprintf(password, sizeof password, "%s", p + 2);
			break;
		}
	}
	if (seven)
		archive_write_set_format_7zip(w);
	else
		archive_write_set_format_zip(w);
	if (level >= 0) {
		snprintf(option, sizeof option, "%s:compression-level=%d", seven ? "7zip" : "zip", level);
		archive_write_set_options(w, option);
	}
	if (*password && seven) {
		archive_write_free(w);
		return compress_7z(t, path, level, password, files, base);
	}
	if (*password && (archive_write_set_options(w, "zip:encryption=aes256") != ARCHIVE_OK
			|| archive_write_set_passphrase(w, password) != ARCHIVE_OK))
		return fail(t, MES_UNSUPORTED_METOD, "encryption is not supported for this format", NULL, w);
	if (archive_write_open_filename(w, path) != ARCHIVE_OK)
		return fail(t, MES_CAN_NOT_ARCHIVE, archive_error_string(w), NULL, w);
	for (p = files; *p; p++)
		count += *p == '\\';
	for (p = files; *p; p += len + (p[len] == '\\')) {
		len = strcspn(p, "\\");
		if (!len)
			continue;
		snprintf(token, sizeof token, "%.*s", (int) len, p);
		if (!add_path(t, w, base, token)) {
			archive_write_free(w);
			unlink(path);
			return fail(t, MES_CAN_NOT_ARCHIVE, token, NULL, NULL);
		}
		set_percent(t, &percent, ++n * 99 / (count + 1));
	}
	archive_write_close(w);
	archive_write_free(w);
	set_percent(t, &percent, 100);
	return done(t);
}

JNIEXPORT jboolean JNICALL Java_ru_dornezo_zarchiver_archiver_C2JBridge_cCompres(JNIEnv *env, jclass cls, jint task, jstring archive, jstring switches, jstring files, jstring base)
{
	jstring args[4] = { archive, switches, files, base };
	return run(env, cls, task, args, compress);
}
