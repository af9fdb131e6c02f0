// cachestore.cpp: live255's own native store (libcachestore).
//
// Implements the native methods of com.elromex.libbridge.CacheStore (contacts, black list,
// strange friends, media publish data, image cache directories) and of the models PLTUser,
// PLTConversation, PLTMessage, PLTMedia, PLTComment, PLTBroadcast and PLTNotification.
//
// Everything lives under <filesDir>/cachestore/: one SQLite database per user
// (user-<id>.db, opened by OpenStore) and the avatars/ and thumbnails/ cache directories.
// Keeping them in a sub-directory keeps StreamServiceHandler.removeUnusedMediaFiles, which
// deletes top-level files of filesDir, away from them.
//
// One mutex guards the store and the cursors. Java objects are read before the locked part
// and built after it. Calls made while no store is open answer empty and change nothing.

#include <jni.h>
#include <sqlite3.h>

#include <dirent.h>
#include <sys/stat.h>
#include <unistd.h>

#include <cerrno>
#include <climits>
#include <cstdlib>
#include <map>
#include <mutex>
#include <set>
#include <string>
#include <vector>

// ---------------------------------------------------------------------------------------------
// Values and rows

struct Value {
    enum Kind { Null, Int, Real, Text };
    Kind kind = Null;
    long long i = 0;
    double d = 0;
    std::string s;
};

typedef std::vector<Value> Row;

static Value intValue(long long v)
{
    Value value;
    value.kind = Value::Int;
    value.i = v;
    return value;
}

static Value realValue(double v)
{
    Value value;
    value.kind = Value::Real;
    value.d = v;
    return value;
}

static Value textValue(const std::string& v)
{
    Value value;
    value.kind = Value::Text;
    value.s = v;
    return value;
}

// ---------------------------------------------------------------------------------------------
// Models: how the columns of a table map to the fields of a Java object

enum FieldKind {
    kInt,          // int field
    kLong,         // long field
    kBool,         // boolean field
    kFloat,        // float field
    kString,       // String field, null kept as NULL
    kCreatedTime,  // seconds from getCreatedTime(), restored with setCreatedAt(ms)
    kModifiedTime, // seconds from getModifiedTime(), restored with setModifiedAt(ms)
    kTypeCode,     // wire code from getTypeValue(), restored with setType(String)
    kIdList        // List<Integer> field, stored as "3,7"
};

struct Field {
    const char* column;
    const char* name; // Java field name (unused for the time and type kinds)
    FieldKind kind;
};

struct Model {
    const char* table;
    std::vector<Field> fields;
};

static const Model kUserModel = { "users", {
    { "id", "mObjectId", kInt },
    { "name", "mName", kString },
    { "avatar_url", "mAvatarUrl", kString },
    { "created_at", nullptr, kCreatedTime },
    { "modified_at", nullptr, kModifiedTime },
} };

static const Model kConversationModel = { "conversations", {
    { "id", "mObjectId", kInt },
    { "name", "mName", kString },
    { "title", "mTitle", kString },
    { "owner_id", "mOwnerId", kInt },
    { "participant_ids", "mParticipantIds", kIdList },
    { "created_at", nullptr, kCreatedTime },
    { "audience", "mAudience", kString },
    { "mute", "mMute", kBool },
    { "modified_at", nullptr, kModifiedTime },
    { "unread_count", "mUnreadCount", kInt },
    { "tag", "mTag", kString },
    { "message_count", "mMessageCount", kInt },
    { "priority", "mPriority", kLong },
} };

static const Model kMessageModel = { "messages", {
    { "target_id", "mTargetId", kInt },
    { "seq", "mSequenceNumber", kInt },
    { "content", "mContent", kString },
    { "user_id", "mUserId", kInt },
    { "type", nullptr, kTypeCode },
    { "created_at", nullptr, kCreatedTime },
    { "deleted", "mDeleted", kBool },
} };

static const Model kMediaModel = { "media", {
    { "target_id", "mTargetId", kInt },
    { "seq", "mSequenceNumber", kInt },
    { "object_id", "mObjectId", kInt },
    { "name", "mName", kString },
    { "link", "mLink", kString },
    { "source", "mSource", kString },
    { "type", nullptr, kTypeCode },
    { "owner_id", "mOwnerId", kInt },
    { "picture_url", "mPictureUrl", kString },
    { "width", "mWidth", kInt },
    { "height", "mHeight", kInt },
    { "orientation", "mOrientation", kInt },
    { "duration", "mDuration", kInt },
    { "publish_url", "mPublishUrl", kString },
    { "publish_key", "mPublishKey", kString },
    { "created_at", nullptr, kCreatedTime },
    { "modified_at", nullptr, kModifiedTime },
    { "latitude", "mLatitude", kString },
    { "longitude", "mLongitude", kString },
    { "location", "mLocation", kString },
} };

static const Model kCommentModel = { "comments", {
    { "target_id", "mTargetId", kInt },
    { "seq", "mSequenceNumber", kInt },
    { "type", nullptr, kTypeCode },
    { "content", "mContent", kString },
    { "source", "mSource", kString },
    { "duration", "mDuration", kInt },
    { "user_id", "mUserId", kInt },
    { "created_at", nullptr, kCreatedTime },
} };

static const Model kBroadcastModel = { "broadcasts", {
    { "id", "mObjectId", kInt },
    { "owner_id", "mOwnerId", kInt },
    { "title", "mTitle", kString },
    { "content", "mContent", kString },
    { "type", nullptr, kTypeCode },
    { "created_at", nullptr, kCreatedTime },
    { "audience", "mAudience", kString },
    { "watch_count", "mWatchCount", kInt },
    { "like_count", "mLikeCount", kInt },
    { "comment_count", "mCommentCount", kInt },
    { "liked", "mLiked", kBool },
    { "delegator", "mDelegator", kInt },
} };

static const Model kNotificationModel = { "notifications", {
    { "user_id", "mUserId", kInt },
    { "type", "mType", kString },
    { "content", "mContent", kString },
    { "picture_url", "mPictureUrl", kString },
    { "target_id", "mTargetId", kInt },
    { "created_at", nullptr, kCreatedTime },
} };

static const Model kPublishDataModel = { "publish_data", {
    { "uuid", "mUuid", kString },
    { "publish_id", "mPublishId", kInt },
    { "is_public", "mIsPublic", kBool },
    { "rotate_degree", "mRotateDegree", kInt },
    { "longitude", "mLongitude", kFloat },
    { "latitude", "mLatitude", kFloat },
    { "title", "mTitle", kString },
} };

static const Model kContactGroupModel = { "contact_groups", {
    { "group_id", "mGroupId", kInt },
    { "creator_id", "mCreatorId", kInt },
    { "screen_name", "mScreenName", kString },
    { "pinyin_screen_name", "mPinyinScreenName", kString },
    { "virtual_human", "mVirtualHuman", kBool },
    { "avatar_url", "mAvatarUrl", kString },
} };

static const Model kFriendModel = { "friends", {
    { "friend_id", "mFriendId", kString },
    { "screen_name", "mScreenName", kString },
    { "pinyin_screen_name", "mPinyinScreenName", kString },
    { "avatar", "mAvatar", kString },
} };

static const Model kBlackItemModel = { "black_items", {
    { "black_id", "mBlackId", kString },
    { "screen_name", "mScreenName", kString },
    { "pinyin_screen_name", "mPinyinScreenName", kString },
    { "avatar", "mAvatar", kString },
} };

// Bind items of friends and black items; the table adds list_name and owner_id.
static const Model kBindItemModel = { "bind_items", {
    { "provider", "mProvider", kString },
    { "identity", "mIdentity", kString },
    { "screen_name", "mScreenName", kString },
    { "avatar", "mAvatar", kString },
} };

static const char* kSchema =
    "CREATE TABLE IF NOT EXISTS contact_groups ("
    " group_id INTEGER PRIMARY KEY, creator_id INTEGER, screen_name TEXT,"
    " pinyin_screen_name TEXT, virtual_human INTEGER, avatar_url TEXT);"
    "CREATE TABLE IF NOT EXISTS contact_group_members ("
    " row_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER NOT NULL,"
    " member_id INTEGER NOT NULL);"
    "CREATE TABLE IF NOT EXISTS friends ("
    " friend_id TEXT PRIMARY KEY NOT NULL, screen_name TEXT, pinyin_screen_name TEXT,"
    " avatar TEXT);"
    "CREATE TABLE IF NOT EXISTS black_items ("
    " black_id TEXT PRIMARY KEY NOT NULL, screen_name TEXT, pinyin_screen_name TEXT,"
    " avatar TEXT);"
    "CREATE TABLE IF NOT EXISTS bind_items ("
    " row_id INTEGER PRIMARY KEY AUTOINCREMENT, list_name TEXT NOT NULL,"
    " owner_id TEXT NOT NULL, provider TEXT, identity TEXT, screen_name TEXT, avatar TEXT);"
    "CREATE TABLE IF NOT EXISTS strange_friends ("
    " row_id INTEGER PRIMARY KEY AUTOINCREMENT, friend_id INTEGER NOT NULL UNIQUE);"
    "CREATE TABLE IF NOT EXISTS publish_data ("
    " uuid TEXT PRIMARY KEY NOT NULL, media_type INTEGER, publish_id INTEGER,"
    " is_public INTEGER, rotate_degree INTEGER, longitude REAL, latitude REAL, title TEXT);"
    "CREATE TABLE IF NOT EXISTS users ("
    " id INTEGER PRIMARY KEY, name TEXT, avatar_url TEXT, created_at INTEGER,"
    " modified_at INTEGER);"
    "CREATE TABLE IF NOT EXISTS conversations ("
    " id INTEGER PRIMARY KEY, name TEXT, title TEXT, owner_id INTEGER, participant_ids TEXT,"
    " created_at INTEGER, audience TEXT, mute INTEGER, modified_at INTEGER,"
    " unread_count INTEGER, tag TEXT, message_count INTEGER, priority INTEGER);"
    "CREATE TABLE IF NOT EXISTS messages ("
    " target_id INTEGER NOT NULL, seq INTEGER NOT NULL, content TEXT, user_id INTEGER,"
    " type TEXT, created_at INTEGER, deleted INTEGER, PRIMARY KEY (target_id, seq));"
    "CREATE TABLE IF NOT EXISTS media ("
    " target_id INTEGER NOT NULL, seq INTEGER NOT NULL, object_id INTEGER, name TEXT,"
    " link TEXT, source TEXT, type TEXT, owner_id INTEGER, picture_url TEXT, width INTEGER,"
    " height INTEGER, orientation INTEGER, duration INTEGER, publish_url TEXT,"
    " publish_key TEXT, created_at INTEGER, modified_at INTEGER, latitude TEXT,"
    " longitude TEXT, location TEXT, PRIMARY KEY (target_id, seq));"
    "CREATE TABLE IF NOT EXISTS comments ("
    " target_id INTEGER NOT NULL, seq INTEGER NOT NULL, type TEXT, content TEXT,"
    " source TEXT, duration INTEGER, user_id INTEGER, created_at INTEGER,"
    " PRIMARY KEY (target_id, seq));"
    "CREATE TABLE IF NOT EXISTS broadcasts ("
    " id INTEGER PRIMARY KEY, owner_id INTEGER, title TEXT, content TEXT, type TEXT,"
    " created_at INTEGER, audience TEXT, watch_count INTEGER, like_count INTEGER,"
    " comment_count INTEGER, liked INTEGER, delegator INTEGER);"
    "CREATE TABLE IF NOT EXISTS notifications ("
    " row_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, type TEXT, content TEXT,"
    " picture_url TEXT, target_id INTEGER, created_at INTEGER);";

// ---------------------------------------------------------------------------------------------
// State, guarded by g_lock

struct Cursor {
    const Model* model;
    std::vector<Row> rows;
    size_t position;
};

static std::mutex g_lock;
static sqlite3* g_db = nullptr;
static int g_storeId = 0;
static std::string g_storeFilesDir;
static std::string g_avatarDir;
static std::string g_thumbnailDir;
static std::map<int, Cursor> g_cursors;
static int g_lastCursor = 0;

// ---------------------------------------------------------------------------------------------
// Files and directories

static std::string withoutTrailingSlash(std::string path)
{
    while (path.size() > 1 && path.back() == '/') {
        path.pop_back();
    }
    return path;
}

static std::string storeDirectory(const std::string& filesDir)
{
    return withoutTrailingSlash(filesDir) + "/cachestore";
}

// Creates path and its missing parents, like mkdir -p.
static bool makeDirectories(const std::string& path)
{
    for (size_t slash = path.find('/', 1); ; slash = path.find('/', slash + 1)) {
        std::string part = path.substr(0, slash);
        if (mkdir(part.c_str(), 0700) != 0 && errno != EEXIST) {
            return false;
        }
        if (slash == std::string::npos) {
            break;
        }
    }
    struct stat info;
    return stat(path.c_str(), &info) == 0 && S_ISDIR(info.st_mode);
}

// Called with g_lock held.
static void setupCacheDirectories(const std::string& filesDir)
{
    std::string base = storeDirectory(filesDir);
    g_avatarDir = base + "/avatars";
    g_thumbnailDir = base + "/thumbnails";
    makeDirectories(g_avatarDir);
    makeDirectories(g_thumbnailDir);
}

// Deletes the regular files directly in directory, except the one named keep (full path or
// base name).
static void deleteFilesIn(const std::string& directory, const std::string& keep)
{
    std::string keepName = keep.substr(keep.rfind('/') + 1);
    DIR* dir = opendir(directory.c_str());
    if (dir == nullptr) {
        return;
    }
    while (struct dirent* entry = readdir(dir)) {
        std::string name = entry->d_name;
        std::string path = directory + "/" + name;
        struct stat info;
        if (lstat(path.c_str(), &info) != 0 || !S_ISREG(info.st_mode)) {
            continue;
        }
        if (!keep.empty() && (path == keep || name == keepName)) {
            continue;
        }
        unlink(path.c_str());
    }
    closedir(dir);
}

// ---------------------------------------------------------------------------------------------
// SQL helpers; g_db must be open and g_lock held

static void bindRow(sqlite3_stmt* stmt, const Row& params)
{
    for (size_t i = 0; i < params.size(); i++) {
        const Value& value = params[i];
        int index = (int) i + 1;
        switch (value.kind) {
        case Value::Int:
            sqlite3_bind_int64(stmt, index, value.i);
            break;
        case Value::Real:
            sqlite3_bind_double(stmt, index, value.d);
            break;
        case Value::Text:
            sqlite3_bind_text(stmt, index, value.s.data(), (int) value.s.size(), SQLITE_TRANSIENT);
            break;
        default:
            sqlite3_bind_null(stmt, index);
            break;
        }
    }
}

static Row readColumns(sqlite3_stmt* stmt)
{
    Row row;
    int count = sqlite3_column_count(stmt);
    for (int i = 0; i < count; i++) {
        switch (sqlite3_column_type(stmt, i)) {
        case SQLITE_INTEGER:
            row.push_back(intValue(sqlite3_column_int64(stmt, i)));
            break;
        case SQLITE_FLOAT:
            row.push_back(realValue(sqlite3_column_double(stmt, i)));
            break;
        case SQLITE_NULL:
            row.push_back(Value());
            break;
        default: {
            const char* text = (const char*) sqlite3_column_text(stmt, i);
            row.push_back(textValue(std::string(text, sqlite3_column_bytes(stmt, i))));
            break;
        }
        }
    }
    return row;
}

static bool sqlRun(const std::string& sql, const Row& params = Row())
{
    sqlite3_stmt* stmt = nullptr;
    if (sqlite3_prepare_v2(g_db, sql.c_str(), -1, &stmt, nullptr) != SQLITE_OK) {
        return false;
    }
    bindRow(stmt, params);
    int result = sqlite3_step(stmt);
    sqlite3_finalize(stmt);
    return result == SQLITE_DONE;
}

static std::vector<Row> sqlQuery(const std::string& sql, const Row& params = Row())
{
    std::vector<Row> rows;
    sqlite3_stmt* stmt = nullptr;
    if (sqlite3_prepare_v2(g_db, sql.c_str(), -1, &stmt, nullptr) != SQLITE_OK) {
        return rows;
    }
    bindRow(stmt, params);
    while (sqlite3_step(stmt) == SQLITE_ROW) {
        rows.push_back(readColumns(stmt));
    }
    sqlite3_finalize(stmt);
    return rows;
}

static std::string columnList(const Model& model)
{
    std::string list;
    for (const Field& field : model.fields) {
        list += list.empty() ? "" : ", ";
        list += field.column;
    }
    return list;
}

static std::string selectSql(const Model& model, const std::string& tail)
{
    return "SELECT " + columnList(model) + " FROM " + model.table + " " + tail;
}

// INSERT OR REPLACE of the model's columns followed by the extra columns.
static std::string upsertSql(const Model& model, const std::vector<std::string>& extra = {})
{
    std::string columns = columnList(model);
    std::string marks;
    for (size_t i = 0; i < model.fields.size() + extra.size(); i++) {
        marks += i == 0 ? "?" : ", ?";
    }
    for (const std::string& column : extra) {
        columns += ", " + column;
    }
    return std::string("INSERT OR REPLACE INTO ") + model.table + " (" + columns + ") VALUES ("
        + marks + ")";
}

static size_t columnIndex(const Model& model, const char* column)
{
    for (size_t i = 0; i < model.fields.size(); i++) {
        if (std::string(model.fields[i].column) == column) {
            return i;
        }
    }
    abort(); // a column name used below is missing from its model
}

// SQLite reads LIMIT -1 as no limit.
static long long sqlLimit(int count)
{
    return count > 0 ? count : -1;
}

// Several statements that change the store run between sqlBegin() and sqlCommit(ok).
static bool sqlBegin()
{
    return sqlRun("BEGIN");
}

static void sqlCommit(bool ok)
{
    sqlRun(ok ? "COMMIT" : "ROLLBACK");
}

// ---------------------------------------------------------------------------------------------
// Cursors; g_lock held

static jint openCursor(const Model& model, const std::string& tail, const Row& params)
{
    if (g_db == nullptr) {
        return 0;
    }
    g_lastCursor = g_lastCursor == INT_MAX ? 1 : g_lastCursor + 1;
    Cursor& cursor = g_cursors[g_lastCursor];
    cursor.model = &model;
    cursor.rows = sqlQuery(selectSql(model, tail), params);
    cursor.position = 0;
    return g_lastCursor;
}

// Takes the cursor's next row; at the end the cursor is freed and false returned.
static bool nextCursorRow(jint id, const Model& model, Row* row)
{
    std::map<int, Cursor>::iterator it = g_cursors.find(id);
    if (it == g_cursors.end() || it->second.model != &model) {
        return false;
    }
    Cursor& cursor = it->second;
    if (cursor.position >= cursor.rows.size()) {
        g_cursors.erase(it);
        return false;
    }
    *row = cursor.rows[cursor.position++];
    return true;
}

// ---------------------------------------------------------------------------------------------
// JNI helpers

// Clears a pending Java exception; true if there was one.
static bool failed(JNIEnv* env)
{
    if (!env->ExceptionCheck()) {
        return false;
    }
#ifdef CACHESTORE_DEBUG
    env->ExceptionDescribe();
#endif
    env->ExceptionClear();
    return true;
}

// Strings are kept exactly as GetStringUTFChars gives them (modified UTF-8), so any text,
// emoji included, comes back unchanged from NewStringUTF.
static Value stringValue(JNIEnv* env, jstring string)
{
    if (string == nullptr) {
        return Value();
    }
    const char* chars = env->GetStringUTFChars(string, nullptr);
    if (chars == nullptr) {
        failed(env);
        return Value();
    }
    Value value = textValue(std::string(chars, env->GetStringUTFLength(string)));
    env->ReleaseStringUTFChars(string, chars);
    return value;
}

static std::string stdString(JNIEnv* env, jstring string)
{
    return stringValue(env, string).s;
}

static jstring newString(JNIEnv* env, const Value& value)
{
    if (value.kind != Value::Text) {
        return nullptr;
    }
    jstring string = env->NewStringUTF(value.s.c_str());
    failed(env);
    return string;
}

static jobject getObjectField(JNIEnv* env, jobject obj, const char* name, const char* sig)
{
    jclass cls = env->GetObjectClass(obj);
    jfieldID id = env->GetFieldID(cls, name, sig);
    env->DeleteLocalRef(cls);
    if (failed(env)) {
        return nullptr;
    }
    return env->GetObjectField(obj, id);
}

static std::vector<int> readIntegerList(JNIEnv* env, jobject list)
{
    std::vector<int> ids;
    if (list == nullptr) {
        return ids;
    }
    jclass listClass = env->FindClass("java/util/List");
    jclass integerClass = env->FindClass("java/lang/Integer");
    jmethodID size = env->GetMethodID(listClass, "size", "()I");
    jmethodID get = env->GetMethodID(listClass, "get", "(I)Ljava/lang/Object;");
    jmethodID intValue = env->GetMethodID(integerClass, "intValue", "()I");
    jint count = env->CallIntMethod(list, size);
    if (failed(env)) {
        count = 0;
    }
    for (jint i = 0; i < count; i++) {
        jobject item = env->CallObjectMethod(list, get, i);
        if (failed(env)) {
            break;
        }
        if (item != nullptr) {
            ids.push_back(env->CallIntMethod(item, intValue));
            failed(env);
        }
        env->DeleteLocalRef(item);
    }
    env->DeleteLocalRef(listClass);
    env->DeleteLocalRef(integerClass);
    return ids;
}

static void addToList(JNIEnv* env, jobject list, jobject item)
{
    if (list == nullptr) {
        return;
    }
    jclass listClass = env->FindClass("java/util/List");
    jmethodID add = env->GetMethodID(listClass, "add", "(Ljava/lang/Object;)Z");
    env->CallBooleanMethod(list, add, item);
    failed(env);
    env->DeleteLocalRef(listClass);
}

static void addIntegerToList(JNIEnv* env, jobject list, int id)
{
    jclass integerClass = env->FindClass("java/lang/Integer");
    jmethodID valueOf = env->GetStaticMethodID(integerClass, "valueOf", "(I)Ljava/lang/Integer;");
    jobject boxed = env->CallStaticObjectMethod(integerClass, valueOf, (jint) id);
    if (!failed(env)) {
        addToList(env, list, boxed);
    }
    env->DeleteLocalRef(boxed);
    env->DeleteLocalRef(integerClass);
}

static jobject newArrayList(JNIEnv* env)
{
    jclass cls = env->FindClass("java/util/ArrayList");
    jobject list = env->NewObject(cls, env->GetMethodID(cls, "<init>", "()V"));
    failed(env);
    env->DeleteLocalRef(cls);
    return list;
}

static std::string joinIds(const std::vector<int>& ids)
{
    std::string text;
    for (size_t i = 0; i < ids.size(); i++) {
        text += (i == 0 ? "" : ",") + std::to_string(ids[i]);
    }
    return text;
}

static std::vector<int> splitIds(const std::string& text)
{
    std::vector<int> ids;
    size_t start = 0;
    while (start < text.size()) {
        size_t comma = text.find(',', start);
        if (comma == std::string::npos) {
            comma = text.size();
        }
        ids.push_back(atoi(text.substr(start, comma - start).c_str()));
        start = comma + 1;
    }
    return ids;
}

static Value callLongGetter(JNIEnv* env, jobject obj, jclass cls, const char* method)
{
    jmethodID id = env->GetMethodID(cls, method, "()J");
    if (failed(env)) {
        return Value();
    }
    jlong result = env->CallLongMethod(obj, id);
    return failed(env) ? Value() : intValue(result);
}

static void callLongSetter(JNIEnv* env, jobject obj, jclass cls, const char* method, jlong v)
{
    jmethodID id = env->GetMethodID(cls, method, "(J)V");
    if (!failed(env)) {
        env->CallVoidMethod(obj, id, v);
        failed(env);
    }
}

// Reads one field of obj as the model describes it.
static Value readField(JNIEnv* env, jobject obj, jclass cls, const Field& field)
{
    switch (field.kind) {
    case kCreatedTime:
        return callLongGetter(env, obj, cls, "getCreatedTime");
    case kModifiedTime:
        return callLongGetter(env, obj, cls, "getModifiedTime");
    case kTypeCode: {
        jmethodID id = env->GetMethodID(cls, "getTypeValue", "()Ljava/lang/String;");
        if (failed(env)) {
            return Value();
        }
        jstring code = (jstring) env->CallObjectMethod(obj, id);
        if (failed(env)) {
            return Value(); // mType is null
        }
        Value value = stringValue(env, code);
        env->DeleteLocalRef(code);
        return value;
    }
    case kIdList: {
        jobject list = getObjectField(env, obj, field.name, "Ljava/util/List;");
        if (list == nullptr) {
            return Value();
        }
        Value value = textValue(joinIds(readIntegerList(env, list)));
        env->DeleteLocalRef(list);
        return value;
    }
    case kString: {
        jstring string = (jstring) getObjectField(env, obj, field.name, "Ljava/lang/String;");
        Value value = stringValue(env, string);
        env->DeleteLocalRef(string);
        return value;
    }
    default:
        break;
    }

    const char* sig = field.kind == kInt ? "I" : field.kind == kLong ? "J"
        : field.kind == kBool ? "Z" : "F";
    jfieldID id = env->GetFieldID(cls, field.name, sig);
    if (failed(env)) {
        return Value();
    }
    switch (field.kind) {
    case kInt:
        return intValue(env->GetIntField(obj, id));
    case kLong:
        return intValue(env->GetLongField(obj, id));
    case kBool:
        return intValue(env->GetBooleanField(obj, id) ? 1 : 0);
    default:
        return realValue(env->GetFloatField(obj, id));
    }
}

// Sets one field of obj from a stored value. A NULL time or type leaves the field alone;
// a NULL string sets null; an id list is always set, empty when nothing is stored.
static void writeField(JNIEnv* env, jobject obj, jclass cls, const Field& field,
    const Value& value)
{
    switch (field.kind) {
    case kCreatedTime:
        if (value.kind == Value::Int) {
            callLongSetter(env, obj, cls, "setCreatedAt", value.i * 1000);
        }
        return;
    case kModifiedTime:
        if (value.kind == Value::Int) {
            callLongSetter(env, obj, cls, "setModifiedAt", value.i * 1000);
        }
        return;
    case kTypeCode: {
        if (value.kind != Value::Text) {
            return;
        }
        jmethodID id = env->GetMethodID(cls, "setType", "(Ljava/lang/String;)V");
        if (failed(env)) {
            return;
        }
        jstring code = newString(env, value);
        env->CallVoidMethod(obj, id, code);
        failed(env);
        env->DeleteLocalRef(code);
        return;
    }
    case kIdList: {
        jfieldID id = env->GetFieldID(cls, field.name, "Ljava/util/List;");
        if (failed(env)) {
            return;
        }
        jobject list = newArrayList(env);
        for (int memberId : splitIds(value.s)) {
            addIntegerToList(env, list, memberId);
        }
        env->SetObjectField(obj, id, list);
        env->DeleteLocalRef(list);
        return;
    }
    default:
        break;
    }

    const char* sig = field.kind == kInt ? "I" : field.kind == kLong ? "J"
        : field.kind == kBool ? "Z" : field.kind == kFloat ? "F" : "Ljava/lang/String;";
    jfieldID id = env->GetFieldID(cls, field.name, sig);
    if (failed(env)) {
        return;
    }
    if (field.kind == kString) {
        jstring string = newString(env, value);
        env->SetObjectField(obj, id, string);
        env->DeleteLocalRef(string);
        return;
    }
    if (value.kind == Value::Null) {
        return;
    }
    switch (field.kind) {
    case kInt:
        env->SetIntField(obj, id, (jint) value.i);
        break;
    case kLong:
        env->SetLongField(obj, id, (jlong) value.i);
        break;
    case kBool:
        env->SetBooleanField(obj, id, value.i != 0 ? JNI_TRUE : JNI_FALSE);
        break;
    default:
        env->SetFloatField(obj, id, (jfloat) (value.kind == Value::Real ? value.d : value.i));
        break;
    }
}

static Row readModel(JNIEnv* env, jobject obj, const Model& model)
{
    Row row;
    jclass cls = env->GetObjectClass(obj);
    for (const Field& field : model.fields) {
        row.push_back(readField(env, obj, cls, field));
    }
    env->DeleteLocalRef(cls);
    return row;
}

static void fillModel(JNIEnv* env, jobject obj, const Model& model, const Row& row)
{
    jclass cls = env->GetObjectClass(obj);
    for (size_t i = 0; i < model.fields.size() && i < row.size(); i++) {
        writeField(env, obj, cls, model.fields[i], row[i]);
    }
    env->DeleteLocalRef(cls);
}

// A new object of cls (no-argument constructor) filled from row.
static jobject newModelObject(JNIEnv* env, jclass cls, const Model& model, const Row& row)
{
    jmethodID constructor = env->GetMethodID(cls, "<init>", "()V");
    if (failed(env)) {
        return nullptr;
    }
    jobject obj = env->NewObject(cls, constructor);
    if (failed(env) || obj == nullptr) {
        return nullptr;
    }
    fillModel(env, obj, model, row);
    return obj;
}

static jclass findClass(JNIEnv* env, const char* name)
{
    jclass cls = env->FindClass(name);
    return failed(env) ? nullptr : cls;
}

// ---------------------------------------------------------------------------------------------
// Shared store operations for the PLT models

static bool saveRow(const Model& model, const Row& row)
{
    std::lock_guard<std::mutex> guard(g_lock);
    return g_db != nullptr && sqlRun(upsertSql(model), row);
}

static bool saveObject(JNIEnv* env, jobject obj, const Model& model)
{
    return saveRow(model, readModel(env, obj, model));
}

static bool findRow(const Model& model, const std::string& where, const Row& params, Row* row)
{
    std::lock_guard<std::mutex> guard(g_lock);
    if (g_db == nullptr) {
        return false;
    }
    std::vector<Row> rows = sqlQuery(selectSql(model, where + " LIMIT 1"), params);
    if (rows.empty()) {
        return false;
    }
    *row = rows[0];
    return true;
}

static jobject findObject(JNIEnv* env, jclass cls, const Model& model, const std::string& where,
    const Row& params)
{
    Row row;
    if (!findRow(model, where, params, &row)) {
        return nullptr;
    }
    return newModelObject(env, cls, model, row);
}

// Re-reads the stored record of obj into obj; nothing happens if it is not stored.
static void reloadObject(JNIEnv* env, jobject obj, const Model& model, const std::string& where,
    const Row& params)
{
    Row row;
    if (findRow(model, where, params, &row)) {
        fillModel(env, obj, model, row);
    }
}

static void runLocked(const std::string& sql, const Row& params)
{
    std::lock_guard<std::mutex> guard(g_lock);
    if (g_db != nullptr) {
        sqlRun(sql, params);
    }
}

static jint loadCursor(const Model& model, const std::string& tail, const Row& params)
{
    std::lock_guard<std::mutex> guard(g_lock);
    return openCursor(model, tail, params);
}

static jobject nextObject(JNIEnv* env, jclass cls, const Model& model, jint cursor)
{
    Row row;
    {
        std::lock_guard<std::mutex> guard(g_lock);
        if (!nextCursorRow(cursor, model, &row)) {
            return nullptr;
        }
    }
    return newModelObject(env, cls, model, row);
}

static Value objectKey(JNIEnv* env, jobject obj, const Model& model, const char* column)
{
    jclass cls = env->GetObjectClass(obj);
    Value value = readField(env, obj, cls, model.fields[columnIndex(model, column)]);
    env->DeleteLocalRef(cls);
    return value;
}

// ---------------------------------------------------------------------------------------------
// Contacts: bind items and the items that own them; g_lock held

static void storeBindItems(JNIEnv* env, jobject owner, const char* listName, const Value& ownerId,
    std::vector<Row>* binds)
{
    jobject items = getObjectField(env, owner, "mBindItems", "Ljava/util/ArrayList;");
    if (items == nullptr) {
        return;
    }
    jclass listClass = env->FindClass("java/util/List");
    jmethodID size = env->GetMethodID(listClass, "size", "()I");
    jmethodID get = env->GetMethodID(listClass, "get", "(I)Ljava/lang/Object;");
    jint count = env->CallIntMethod(items, size);
    if (failed(env)) {
        count = 0;
    }
    for (jint i = 0; i < count; i++) {
        jobject bind = env->CallObjectMethod(items, get, i);
        if (failed(env)) {
            break;
        }
        if (bind != nullptr) {
            Row row = readModel(env, bind, kBindItemModel);
            row.push_back(textValue(listName));
            row.push_back(ownerId);
            binds->push_back(row);
        }
        env->DeleteLocalRef(bind);
    }
    env->DeleteLocalRef(listClass);
    env->DeleteLocalRef(items);
}

// Upserts a friend or black item together with its bind items.
static void appendListItem(JNIEnv* env, jobject item, const Model& model, const char* listName)
{
    if (item == nullptr) {
        return;
    }
    Row row = readModel(env, item, model);
    if (row[0].kind != Value::Text) {
        return; // no id to key it by
    }
    std::vector<Row> binds;
    storeBindItems(env, item, listName, row[0], &binds);

    std::lock_guard<std::mutex> guard(g_lock);
    if (g_db == nullptr) {
        return;
    }
    bool ok = sqlBegin();
    ok = ok && sqlRun(upsertSql(model), row);
    ok = ok && sqlRun("DELETE FROM bind_items WHERE list_name = ? AND owner_id = ?",
        { textValue(listName), row[0] });
    for (const Row& bind : binds) {
        ok = ok && sqlRun(upsertSql(kBindItemModel, { "list_name", "owner_id" }), bind);
    }
    sqlCommit(ok);
}

static void removeListItem(const Model& model, const char* listName, const Value& id)
{
    if (id.kind != Value::Text) {
        return;
    }
    std::lock_guard<std::mutex> guard(g_lock);
    if (g_db == nullptr) {
        return;
    }
    bool ok = sqlBegin();
    ok = ok && sqlRun(std::string("DELETE FROM ") + model.table + " WHERE "
        + model.fields[0].column + " = ?", { id });
    ok = ok && sqlRun("DELETE FROM bind_items WHERE list_name = ? AND owner_id = ?",
        { textValue(listName), id });
    sqlCommit(ok);
}

static void removeAllListItems(const Model& model, const char* listName)
{
    std::lock_guard<std::mutex> guard(g_lock);
    if (g_db == nullptr) {
        return;
    }
    bool ok = sqlBegin();
    ok = ok && sqlRun(std::string("DELETE FROM ") + model.table);
    ok = ok && sqlRun("DELETE FROM bind_items WHERE list_name = ?", { textValue(listName) });
    sqlCommit(ok);
}

struct StoredItem {
    Row row;
    std::vector<Row> binds;
};

static std::vector<StoredItem> loadListItems(const Model& model, const char* listName)
{
    std::vector<StoredItem> items;
    if (g_db == nullptr) {
        return items;
    }
    for (const Row& row : sqlQuery(selectSql(model, "ORDER BY rowid"))) {
        StoredItem item;
        item.row = row;
        item.binds = sqlQuery(selectSql(kBindItemModel,
            "WHERE list_name = ? AND owner_id = ? ORDER BY row_id"),
            { textValue(listName), row[0] });
        items.push_back(item);
    }
    return items;
}

// Builds the stored items as objects of itemClass and adds them to the list field of holder.
static void fillListItems(JNIEnv* env, jobject holder, const char* listField, const char* itemClass,
    const Model& model, const std::vector<StoredItem>& items)
{
    jobject list = getObjectField(env, holder, listField, "Ljava/util/ArrayList;");
    jclass cls = findClass(env, itemClass);
    jclass bindClass = findClass(env, "com/elromex/libbridge/ContactModel$BindItem");
    if (list != nullptr && cls != nullptr && bindClass != nullptr) {
        for (const StoredItem& stored : items) {
            jobject item = newModelObject(env, cls, model, stored.row);
            if (item == nullptr) {
                continue;
            }
            jobject bindItems = getObjectField(env, item, "mBindItems", "Ljava/util/ArrayList;");
            for (const Row& bindRow : stored.binds) {
                jobject bind = newModelObject(env, bindClass, kBindItemModel, bindRow);
                if (bind != nullptr) {
                    addToList(env, bindItems, bind);
                }
                env->DeleteLocalRef(bind);
            }
            env->DeleteLocalRef(bindItems);
            addToList(env, list, item);
            env->DeleteLocalRef(item);
        }
    }
    env->DeleteLocalRef(bindClass);
    env->DeleteLocalRef(cls);
    env->DeleteLocalRef(list);
}

// ---------------------------------------------------------------------------------------------
// CacheStore natives

extern "C" {

JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_SetupImageCacheDirectory(
    JNIEnv* env, jclass, jstring filesDir)
{
    if (filesDir == nullptr) {
        return;
    }
    std::string dir = stdString(env, filesDir);
    std::lock_guard<std::mutex> guard(g_lock);
    setupCacheDirectories(dir);
}

JNIEXPORT jboolean JNICALL Java_com_elromex_libbridge_CacheStore_OpenStore(
    JNIEnv* env, jclass, jint privateId, jstring filesDir)
{
    if (filesDir == nullptr) {
        return JNI_FALSE;
    }
    std::string dir = withoutTrailingSlash(stdString(env, filesDir));
    std::lock_guard<std::mutex> guard(g_lock);
    if (g_db != nullptr && g_storeId == privateId && g_storeFilesDir == dir) {
        return JNI_TRUE;
    }
    if (g_db != nullptr) {
        sqlite3_close_v2(g_db);
        g_db = nullptr;
    }
    if (!makeDirectories(storeDirectory(dir))) {
        return JNI_FALSE;
    }
    std::string path = storeDirectory(dir) + "/user-" + std::to_string(privateId) + ".db";
    sqlite3* db = nullptr;
    int flags = SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE;
    if (sqlite3_open_v2(path.c_str(), &db, flags, nullptr) != SQLITE_OK
        || sqlite3_exec(db, "PRAGMA journal_mode = WAL; PRAGMA synchronous = NORMAL;",
            nullptr, nullptr, nullptr) != SQLITE_OK
        || sqlite3_exec(db, kSchema, nullptr, nullptr, nullptr) != SQLITE_OK) {
        sqlite3_close_v2(db);
        return JNI_FALSE;
    }
    g_db = db;
    g_storeId = privateId;
    g_storeFilesDir = dir;
    if (g_avatarDir.empty()) {
        setupCacheDirectories(dir);
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_CloseStore(JNIEnv*, jclass)
{
    std::lock_guard<std::mutex> guard(g_lock);
    if (g_db != nullptr) {
        sqlite3_close_v2(g_db);
        g_db = nullptr;
    }
    g_storeId = 0;
    g_storeFilesDir.clear();
}

JNIEXPORT jstring JNICALL Java_com_elromex_libbridge_CacheStore_AvatarCacheDirectory(
    JNIEnv* env, jclass)
{
    std::string dir;
    {
        std::lock_guard<std::mutex> guard(g_lock);
        dir = g_avatarDir;
    }
    return dir.empty() ? nullptr : newString(env, textValue(dir));
}

JNIEXPORT jstring JNICALL Java_com_elromex_libbridge_CacheStore_ThumbnailCacheDirectory(
    JNIEnv* env, jclass)
{
    std::string dir;
    {
        std::lock_guard<std::mutex> guard(g_lock);
        dir = g_thumbnailDir;
    }
    return dir.empty() ? nullptr : newString(env, textValue(dir));
}

// Deletes every cached avatar except the user's own.
JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_CleanAvatarCache(
    JNIEnv* env, jclass, jstring userAvatar, jstring avatarCacheDirectory)
{
    if (avatarCacheDirectory == nullptr) {
        return;
    }
    deleteFilesIn(withoutTrailingSlash(stdString(env, avatarCacheDirectory)),
        stdString(env, userAvatar));
}

// Deletes every cached thumbnail; the directory stays.
JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_CleanThumbnailCache(
    JNIEnv* env, jclass, jstring thumbnailCacheDirectory)
{
    if (thumbnailCacheDirectory == nullptr) {
        return;
    }
    deleteFilesIn(withoutTrailingSlash(stdString(env, thumbnailCacheDirectory)), "");
}

// Upserts a ContactModel$ContactGroupItem with its member ids (kept in list order).
JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_AppendContactGroupItem(
    JNIEnv* env, jclass, jobject groupItem)
{
    if (groupItem == nullptr) {
        return;
    }
    Row row = readModel(env, groupItem, kContactGroupModel);
    jobject memberList = getObjectField(env, groupItem, "mMemberIds", "Ljava/util/ArrayList;");
    std::vector<int> members = readIntegerList(env, memberList);
    env->DeleteLocalRef(memberList);

    std::lock_guard<std::mutex> guard(g_lock);
    if (g_db == nullptr) {
        return;
    }
    bool ok = sqlBegin();
    ok = ok && sqlRun(upsertSql(kContactGroupModel), row);
    ok = ok && sqlRun("DELETE FROM contact_group_members WHERE group_id = ?", { row[0] });
    for (int member : members) {
        ok = ok && sqlRun("INSERT INTO contact_group_members (group_id, member_id) VALUES (?, ?)",
            { row[0], intValue(member) });
    }
    sqlCommit(ok);
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_RemoveContactGroupItem(
    JNIEnv*, jclass, jint groupId)
{
    std::lock_guard<std::mutex> guard(g_lock);
    if (g_db == nullptr) {
        return;
    }
    bool ok = sqlBegin();
    ok = ok && sqlRun("DELETE FROM contact_groups WHERE group_id = ?", { intValue(groupId) });
    ok = ok && sqlRun("DELETE FROM contact_group_members WHERE group_id = ?",
        { intValue(groupId) });
    sqlCommit(ok);
}

// The pinyin name stays as stored: only Java can compute it.
JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_UpdateContactGroupName(
    JNIEnv* env, jclass, jint groupId, jstring groupName)
{
    runLocked("UPDATE contact_groups SET screen_name = ? WHERE group_id = ?",
        { stringValue(env, groupName), intValue(groupId) });
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_UpdateContactGroupAvatar(
    JNIEnv* env, jclass, jint groupId, jstring groupAvatarImagePath)
{
    runLocked("UPDATE contact_groups SET avatar_url = ? WHERE group_id = ?",
        { stringValue(env, groupAvatarImagePath), intValue(groupId) });
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_ChangeContactGroupCreator(
    JNIEnv*, jclass, jint groupId, jint creatorId)
{
    runLocked("UPDATE contact_groups SET creator_id = ? WHERE group_id = ?",
        { intValue(creatorId), intValue(groupId) });
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_RemoveAllContactGroups(
    JNIEnv*, jclass)
{
    std::lock_guard<std::mutex> guard(g_lock);
    if (g_db == nullptr) {
        return;
    }
    bool ok = sqlBegin();
    ok = ok && sqlRun("DELETE FROM contact_groups");
    ok = ok && sqlRun("DELETE FROM contact_group_members");
    sqlCommit(ok);
}

// Appends the ids to a stored group's member list; duplicates are kept, like the Java list.
JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_AddContactGroupMembers(
    JNIEnv* env, jclass, jint groupId, jintArray members)
{
    if (members == nullptr) {
        return;
    }
    std::vector<jint> ids(env->GetArrayLength(members));
    env->GetIntArrayRegion(members, 0, (jsize) ids.size(), ids.data());

    std::lock_guard<std::mutex> guard(g_lock);
    if (g_db == nullptr
        || sqlQuery("SELECT 1 FROM contact_groups WHERE group_id = ?", { intValue(groupId) })
            .empty()) {
        return;
    }
    bool ok = sqlBegin();
    for (jint id : ids) {
        ok = ok && sqlRun("INSERT INTO contact_group_members (group_id, member_id) VALUES (?, ?)",
            { intValue(groupId), intValue(id) });
    }
    sqlCommit(ok);
}

// Removes the first matching member entry only.
JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_RemoveContactGroupMember(
    JNIEnv*, jclass, jint groupId, jint member)
{
    runLocked("DELETE FROM contact_group_members WHERE row_id = (SELECT MIN(row_id)"
        " FROM contact_group_members WHERE group_id = ? AND member_id = ?)",
        { intValue(groupId), intValue(member) });
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_AppendFriendItem(
    JNIEnv* env, jclass, jobject friendItem)
{
    appendListItem(env, friendItem, kFriendModel, "friend");
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_RemoveFriendItem(
    JNIEnv* env, jclass, jstring memberCode)
{
    removeListItem(kFriendModel, "friend", stringValue(env, memberCode));
}

// Removes all friends; groups, black items and strange friends stay.
JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_RemoveAllContactItems(
    JNIEnv*, jclass)
{
    removeAllListItems(kFriendModel, "friend");
}

// Fills a fresh ContactModel$ContactList with the stored groups and friends.
JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_GetContactList(
    JNIEnv* env, jclass, jobject contactList)
{
    if (contactList == nullptr) {
        return;
    }
    std::vector<Row> groups;
    std::vector<std::vector<int>> groupMembers;
    std::vector<StoredItem> friends;
    {
        std::lock_guard<std::mutex> guard(g_lock);
        if (g_db == nullptr) {
            return;
        }
        groups = sqlQuery(selectSql(kContactGroupModel, "ORDER BY rowid"));
        for (const Row& group : groups) {
            std::vector<int> members;
            for (const Row& member : sqlQuery("SELECT member_id FROM contact_group_members"
                    " WHERE group_id = ? ORDER BY row_id", { group[0] })) {
                members.push_back((int) member[0].i);
            }
            groupMembers.push_back(members);
        }
        friends = loadListItems(kFriendModel, "friend");
    }

    jobject groupList = getObjectField(env, contactList, "mContactGroups", "Ljava/util/ArrayList;");
    jclass groupClass = findClass(env, "com/elromex/libbridge/ContactModel$ContactGroupItem");
    if (groupList != nullptr && groupClass != nullptr) {
        for (size_t i = 0; i < groups.size(); i++) {
            jobject group = newModelObject(env, groupClass, kContactGroupModel, groups[i]);
            if (group == nullptr) {
                continue;
            }
            jobject members = getObjectField(env, group, "mMemberIds", "Ljava/util/ArrayList;");
            for (int member : groupMembers[i]) {
                addIntegerToList(env, members, member);
            }
            env->DeleteLocalRef(members);
            addToList(env, groupList, group);
            env->DeleteLocalRef(group);
        }
    }
    env->DeleteLocalRef(groupClass);
    env->DeleteLocalRef(groupList);

    fillListItems(env, contactList, "mFriendItems", "com/elromex/libbridge/ContactModel$FriendItem",
        kFriendModel, friends);
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_AppendBlackItem(
    JNIEnv* env, jclass, jobject blackItem)
{
    appendListItem(env, blackItem, kBlackItemModel, "black");
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_RemoveBlackItem(
    JNIEnv* env, jclass, jstring memberCode)
{
    removeListItem(kBlackItemModel, "black", stringValue(env, memberCode));
}

// Fills a fresh ContactModel$BlackList with the stored black items.
JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_GetBlackList(
    JNIEnv* env, jclass, jobject blackList)
{
    if (blackList == nullptr) {
        return;
    }
    std::vector<StoredItem> items;
    {
        std::lock_guard<std::mutex> guard(g_lock);
        if (g_db == nullptr) {
            return;
        }
        items = loadListItems(kBlackItemModel, "black");
    }
    fillListItems(env, blackList, "mBlackItems", "com/elromex/libbridge/ContactModel$BlackItem",
        kBlackItemModel, items);
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_RemoveAllBlackItems(
    JNIEnv*, jclass)
{
    removeAllListItems(kBlackItemModel, "black");
}

// Strange friends are a set kept in insertion order.
JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_AppendStrangeFriend(
    JNIEnv*, jclass, jint strangeFriendId)
{
    runLocked("INSERT OR IGNORE INTO strange_friends (friend_id) VALUES (?)",
        { intValue(strangeFriendId) });
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_RemoveStrangeFriend(
    JNIEnv*, jclass, jint strangeFriendId)
{
    runLocked("DELETE FROM strange_friends WHERE friend_id = ?", { intValue(strangeFriendId) });
}

JNIEXPORT jintArray JNICALL Java_com_elromex_libbridge_CacheStore_GetAllStrangeFriends(
    JNIEnv* env, jclass)
{
    std::vector<jint> ids;
    {
        std::lock_guard<std::mutex> guard(g_lock);
        if (g_db != nullptr) {
            for (const Row& row : sqlQuery("SELECT friend_id FROM strange_friends ORDER BY row_id")) {
                ids.push_back((jint) row[0].i);
            }
        }
    }
    jintArray array = env->NewIntArray((jsize) ids.size());
    if (array != nullptr && !ids.empty()) {
        env->SetIntArrayRegion(array, 0, (jsize) ids.size(), ids.data());
    }
    return array;
}

JNIEXPORT jint JNICALL Java_com_elromex_libbridge_CacheStore_GetStrangeFriendsCount(
    JNIEnv*, jclass)
{
    std::lock_guard<std::mutex> guard(g_lock);
    if (g_db == nullptr) {
        return 0;
    }
    std::vector<Row> rows = sqlQuery("SELECT COUNT(*) FROM strange_friends");
    return rows.empty() ? 0 : (jint) rows[0][0].i;
}

// Stores a CacheStore$PublishData under its uuid together with the media type.
JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_AppendMediaPublishData(
    JNIEnv* env, jclass, jobject publishData, jint mediaType)
{
    if (publishData == nullptr) {
        return;
    }
    Row row = readModel(env, publishData, kPublishDataModel);
    if (row[0].kind != Value::Text) {
        return;
    }
    row.push_back(intValue(mediaType));
    std::lock_guard<std::mutex> guard(g_lock);
    if (g_db != nullptr) {
        sqlRun(upsertSql(kPublishDataModel, { "media_type" }), row);
    }
}

JNIEXPORT jint JNICALL Java_com_elromex_libbridge_CacheStore_LookupMediaType(
    JNIEnv* env, jclass, jstring uuid)
{
    if (uuid == nullptr) {
        return -1;
    }
    Value key = stringValue(env, uuid);
    std::lock_guard<std::mutex> guard(g_lock);
    if (g_db == nullptr) {
        return -1;
    }
    std::vector<Row> rows = sqlQuery("SELECT media_type FROM publish_data WHERE uuid = ?", { key });
    return rows.empty() ? -1 : (jint) rows[0][0].i;
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_RemoveMediaPublishData(
    JNIEnv* env, jclass, jstring uuid)
{
    runLocked("DELETE FROM publish_data WHERE uuid = ?", { stringValue(env, uuid) });
}

// Keeps only the records whose uuid is in the filter (null slots ignored); a null filter
// removes all records.
JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_RemoveMediaPublishDataWithFilter(
    JNIEnv* env, jclass, jobjectArray uuidsFilter)
{
    std::set<std::string> keep;
    if (uuidsFilter != nullptr) {
        jsize count = env->GetArrayLength(uuidsFilter);
        for (jsize i = 0; i < count; i++) {
            jstring uuid = (jstring) env->GetObjectArrayElement(uuidsFilter, i);
            if (uuid != nullptr) {
                keep.insert(stdString(env, uuid));
            }
            env->DeleteLocalRef(uuid);
        }
    }

    std::lock_guard<std::mutex> guard(g_lock);
    if (g_db == nullptr) {
        return;
    }
    bool ok = sqlBegin();
    for (const Row& row : sqlQuery("SELECT uuid FROM publish_data")) {
        if (keep.count(row[0].s) == 0) {
            ok = ok && sqlRun("DELETE FROM publish_data WHERE uuid = ?", { row[0] });
        }
    }
    sqlCommit(ok);
}

// Sets all seven fields of publishData and returns true if uuid is stored.
JNIEXPORT jboolean JNICALL Java_com_elromex_libbridge_CacheStore_GetMediaPublishData(
    JNIEnv* env, jclass, jstring uuid, jobject publishData)
{
    if (uuid == nullptr || publishData == nullptr) {
        return JNI_FALSE;
    }
    Row row;
    if (!findRow(kPublishDataModel, "WHERE uuid = ?", { stringValue(env, uuid) }, &row)) {
        return JNI_FALSE;
    }
    fillModel(env, publishData, kPublishDataModel, row);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_CacheStore_UpdatePublishIdForPublishData(
    JNIEnv* env, jclass, jstring uuid, jint publishId)
{
    runLocked("UPDATE publish_data SET publish_id = ? WHERE uuid = ?",
        { intValue(publishId), stringValue(env, uuid) });
}

JNIEXPORT jstring JNICALL Java_com_elromex_libbridge_CacheStore_GetMediaTitleForPublishData(
    JNIEnv* env, jclass, jstring uuid)
{
    if (uuid == nullptr) {
        return nullptr;
    }
    Row row;
    if (!findRow(kPublishDataModel, "WHERE uuid = ?", { stringValue(env, uuid) }, &row)) {
        return nullptr;
    }
    return newString(env, row[columnIndex(kPublishDataModel, "title")]);
}

JNIEXPORT jint JNICALL Java_com_elromex_libbridge_CacheStore_GetPublishDataCount(
    JNIEnv*, jclass)
{
    std::lock_guard<std::mutex> guard(g_lock);
    if (g_db == nullptr) {
        return 0;
    }
    std::vector<Row> rows = sqlQuery("SELECT COUNT(*) FROM publish_data");
    return rows.empty() ? 0 : (jint) rows[0][0].i;
}

// ---------------------------------------------------------------------------------------------
// PLTUser (key: id)

JNIEXPORT jobject JNICALL Java_com_elromex_live255_model_PLTUser_nativeFindUser(
    JNIEnv* env, jclass cls, jint uId)
{
    return findObject(env, cls, kUserModel, "WHERE id = ?", { intValue(uId) });
}

JNIEXPORT void JNICALL Java_com_elromex_live255_model_PLTUser_nativeSave(JNIEnv* env, jobject thiz)
{
    saveObject(env, thiz, kUserModel);
}

JNIEXPORT void JNICALL Java_com_elromex_live255_model_PLTUser_nativeInvalidate(
    JNIEnv* env, jobject thiz)
{
    reloadObject(env, thiz, kUserModel, "WHERE id = ?", { objectKey(env, thiz, kUserModel, "id") });
}

// ---------------------------------------------------------------------------------------------
// PLTConversation (key: id); pinned (priority > 0) first by priority, then newest modified

JNIEXPORT jobject JNICALL Java_com_elromex_live255_model_PLTConversation_nativeFindConversation(
    JNIEnv* env, jclass cls, jint conversationId)
{
    return findObject(env, cls, kConversationModel, "WHERE id = ?", { intValue(conversationId) });
}

JNIEXPORT jint JNICALL Java_com_elromex_live255_model_PLTConversation_nativeLoadConversations(
    JNIEnv*, jclass)
{
    return loadCursor(kConversationModel,
        "ORDER BY CASE WHEN priority > 0 THEN priority ELSE 0 END DESC,"
        " modified_at DESC, id DESC", {});
}

JNIEXPORT jobject JNICALL Java_com_elromex_live255_model_PLTConversation_nativeNextConversation(
    JNIEnv* env, jclass cls, jint cursor)
{
    return nextObject(env, cls, kConversationModel, cursor);
}

JNIEXPORT void JNICALL Java_com_elromex_live255_model_PLTConversation_nativeSave(
    JNIEnv* env, jobject thiz)
{
    saveObject(env, thiz, kConversationModel);
}

JNIEXPORT void JNICALL Java_com_elromex_live255_model_PLTConversation_nativeRemove(
    JNIEnv* env, jobject thiz)
{
    runLocked("DELETE FROM conversations WHERE id = ?",
        { objectKey(env, thiz, kConversationModel, "id") });
}

// ---------------------------------------------------------------------------------------------
// PLTMessage (key: target_id, seq); newest (highest seq) first

JNIEXPORT jobject JNICALL Java_com_elromex_live255_model_PLTMessage_nativeLoadLastReply(
    JNIEnv* env, jclass cls, jint tId)
{
    return findObject(env, cls, kMessageModel,
        "WHERE target_id = ? AND deleted = 0 ORDER BY seq DESC", { intValue(tId) });
}

JNIEXPORT jint JNICALL Java_com_elromex_live255_model_PLTMessage_nativeLoadMessages__II(
    JNIEnv*, jclass, jint pId, jint count)
{
    return loadCursor(kMessageModel, "WHERE target_id = ? ORDER BY seq DESC LIMIT ?",
        { intValue(pId), intValue(sqlLimit(count)) });
}

// Messages with seq <= sequenceNumber, newest first.
JNIEXPORT jint JNICALL Java_com_elromex_live255_model_PLTMessage_nativeLoadMessages__III(
    JNIEnv*, jclass, jint pId, jint sequenceNumber, jint count)
{
    return loadCursor(kMessageModel, "WHERE target_id = ? AND seq <= ? ORDER BY seq DESC LIMIT ?",
        { intValue(pId), intValue(sequenceNumber), intValue(sqlLimit(count)) });
}

// Undeleted messages of one type, oldest first (the photo gallery).
JNIEXPORT jint JNICALL Java_com_elromex_live255_model_PLTMessage_nativeLoadMessagesForType(
    JNIEnv* env, jclass, jint pId, jstring type)
{
    return loadCursor(kMessageModel,
        "WHERE target_id = ? AND type = ? AND deleted = 0 ORDER BY seq ASC",
        { intValue(pId), stringValue(env, type) });
}

JNIEXPORT jobject JNICALL Java_com_elromex_live255_model_PLTMessage_nativeNextMessage(
    JNIEnv* env, jclass cls, jint cursor)
{
    return nextObject(env, cls, kMessageModel, cursor);
}

// Soft delete: the row stays, marked deleted, so sequences stay gap-free.
JNIEXPORT void JNICALL Java_com_elromex_live255_model_PLTMessage_nativeRemove(
    JNIEnv* env, jobject thiz)
{
    runLocked("UPDATE messages SET deleted = 1 WHERE target_id = ? AND seq = ?",
        { objectKey(env, thiz, kMessageModel, "target_id"),
          objectKey(env, thiz, kMessageModel, "seq") });
}

JNIEXPORT jboolean JNICALL Java_com_elromex_live255_model_PLTMessage_nativeSave(
    JNIEnv* env, jobject thiz)
{
    return saveObject(env, thiz, kMessageModel) ? JNI_TRUE : JNI_FALSE;
}

// ---------------------------------------------------------------------------------------------
// PLTMedia (key: target_id, seq from the arguments)

JNIEXPORT jobject JNICALL Java_com_elromex_live255_model_PLTMedia_nativeFindMedia(
    JNIEnv* env, jclass cls, jint targetId, jint sequenceNumber)
{
    return findObject(env, cls, kMediaModel, "WHERE target_id = ? AND seq = ?",
        { intValue(targetId), intValue(sequenceNumber) });
}

JNIEXPORT void JNICALL Java_com_elromex_live255_model_PLTMedia_nativeSave(
    JNIEnv* env, jobject thiz, jint targetId, jint sequenceNumber)
{
    Row row = readModel(env, thiz, kMediaModel);
    row[columnIndex(kMediaModel, "target_id")] = intValue(targetId);
    row[columnIndex(kMediaModel, "seq")] = intValue(sequenceNumber);
    saveRow(kMediaModel, row);
}

JNIEXPORT void JNICALL Java_com_elromex_live255_model_PLTMedia_nativeRemove(
    JNIEnv*, jobject, jint targetId, jint sequenceNumber)
{
    runLocked("DELETE FROM media WHERE target_id = ? AND seq = ?",
        { intValue(targetId), intValue(sequenceNumber) });
}

// ---------------------------------------------------------------------------------------------
// PLTComment (key: target_id, seq); newest first, the second argument is a limit

JNIEXPORT jint JNICALL Java_com_elromex_live255_model_PLTComment_nativeLoadComments(
    JNIEnv*, jclass, jint targetId, jint limit)
{
    return loadCursor(kCommentModel, "WHERE target_id = ? ORDER BY seq DESC LIMIT ?",
        { intValue(targetId), intValue(sqlLimit(limit)) });
}

JNIEXPORT jobject JNICALL Java_com_elromex_live255_model_PLTComment_nativeNextComment(
    JNIEnv* env, jclass cls, jint cursor)
{
    return nextObject(env, cls, kCommentModel, cursor);
}

JNIEXPORT jobject JNICALL Java_com_elromex_live255_model_PLTComment_nativeFindComment(
    JNIEnv* env, jclass cls, jint targetId, jint sequenceNumber)
{
    return findObject(env, cls, kCommentModel, "WHERE target_id = ? AND seq = ?",
        { intValue(targetId), intValue(sequenceNumber) });
}

JNIEXPORT void JNICALL Java_com_elromex_live255_model_PLTComment_nativeSave(
    JNIEnv* env, jobject thiz)
{
    saveObject(env, thiz, kCommentModel);
}

JNIEXPORT void JNICALL Java_com_elromex_live255_model_PLTComment_nativeRemove(
    JNIEnv* env, jobject thiz)
{
    runLocked("DELETE FROM comments WHERE target_id = ? AND seq = ?",
        { objectKey(env, thiz, kCommentModel, "target_id"),
          objectKey(env, thiz, kCommentModel, "seq") });
}

// ---------------------------------------------------------------------------------------------
// PLTBroadcast (key: id); newest created first

JNIEXPORT jobject JNICALL Java_com_elromex_live255_model_PLTBroadcast_nativeFindBroadcast(
    JNIEnv* env, jclass cls, jint objectId)
{
    return findObject(env, cls, kBroadcastModel, "WHERE id = ?", { intValue(objectId) });
}

JNIEXPORT jint JNICALL Java_com_elromex_live255_model_PLTBroadcast_nativeLoadBroadcast__(
    JNIEnv*, jclass)
{
    return loadCursor(kBroadcastModel, "ORDER BY created_at DESC, id DESC", {});
}

JNIEXPORT jint JNICALL Java_com_elromex_live255_model_PLTBroadcast_nativeLoadBroadcast__I(
    JNIEnv*, jclass, jint userId)
{
    return loadCursor(kBroadcastModel, "WHERE owner_id = ? ORDER BY created_at DESC, id DESC",
        { intValue(userId) });
}

JNIEXPORT jobject JNICALL Java_com_elromex_live255_model_PLTBroadcast_nativeNextBroadcast(
    JNIEnv* env, jclass cls, jint cursor)
{
    return nextObject(env, cls, kBroadcastModel, cursor);
}

JNIEXPORT void JNICALL Java_com_elromex_live255_model_PLTBroadcast_nativeSave(
    JNIEnv* env, jobject thiz)
{
    saveObject(env, thiz, kBroadcastModel);
}

JNIEXPORT void JNICALL Java_com_elromex_live255_model_PLTBroadcast_nativeRemove(
    JNIEnv* env, jobject thiz)
{
    runLocked("DELETE FROM broadcasts WHERE id = ?",
        { objectKey(env, thiz, kBroadcastModel, "id") });
}

// Re-reads the stored record (counters, liked, ...) into this object.
JNIEXPORT void JNICALL Java_com_elromex_live255_model_PLTBroadcast_nativeInvalidate(
    JNIEnv* env, jobject thiz)
{
    reloadObject(env, thiz, kBroadcastModel, "WHERE id = ?",
        { objectKey(env, thiz, kBroadcastModel, "id") });
}

// ---------------------------------------------------------------------------------------------
// PLTNotification (no key; an identical notification is stored once); newest first

JNIEXPORT jobject JNICALL Java_com_elromex_live255_model_PLTNotification_nativeNextNotification(
    JNIEnv* env, jclass cls, jint cursor)
{
    return nextObject(env, cls, kNotificationModel, cursor);
}

// createdTime 0 gives the newest count; otherwise those created strictly before it (seconds).
JNIEXPORT jint JNICALL Java_com_elromex_live255_model_PLTNotification_nativeLoadNotifications(
    JNIEnv*, jclass, jlong createdTime, jint count)
{
    if (createdTime <= 0) {
        return loadCursor(kNotificationModel, "ORDER BY created_at DESC, row_id DESC LIMIT ?",
            { intValue(sqlLimit(count)) });
    }
    return loadCursor(kNotificationModel,
        "WHERE created_at < ? ORDER BY created_at DESC, row_id DESC LIMIT ?",
        { intValue(createdTime), intValue(sqlLimit(count)) });
}

JNIEXPORT void JNICALL Java_com_elromex_live255_model_PLTNotification_nativeSave(
    JNIEnv* env, jobject thiz)
{
    Row row = readModel(env, thiz, kNotificationModel);
    Row params = row;
    params.insert(params.end(), row.begin(), row.end());
    runLocked("INSERT INTO notifications (" + columnList(kNotificationModel) + ")"
        " SELECT ?, ?, ?, ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM notifications"
        " WHERE user_id IS ? AND type IS ? AND content IS ? AND picture_url IS ?"
        " AND target_id IS ? AND created_at IS ?)", params);
}

} // extern "C"
