// The natives of app.lordafen.llama.LlamaBridge over llama.cpp's C API: one model and context,
// guarded by one lock so that load, chat and unload never overlap.
#include <jni.h>
#include <llama.h>

#include <atomic>
#include <mutex>
#include <string>
#include <vector>

static std::mutex guard;
static llama_model *model = nullptr;
static std::atomic<llama_context *> ctx(nullptr);
static std::atomic<bool> stopping(false);

static void release() {
    llama_free(ctx.exchange(nullptr));
    llama_model_free(model);
    model = nullptr;
}

static jstring utf8ToJava(JNIEnv *env, const std::string &bytes) {
    jbyteArray array = env->NewByteArray((jsize) bytes.size());
    env->SetByteArrayRegion(array, 0, (jsize) bytes.size(), (const jbyte *) bytes.data());
    jclass string = env->FindClass("java/lang/String");
    jstring charset = env->NewStringUTF("UTF-8");
    auto text = (jstring) env->NewObject(string, env->GetMethodID(string, "<init>", "([BLjava/lang/String;)V"), array, charset);
    env->DeleteLocalRef(array);
    env->DeleteLocalRef(string);
    env->DeleteLocalRef(charset);
    return text;
}

static std::string javaToUtf8(JNIEnv *env, jstring text) {
    jstring charset = env->NewStringUTF("UTF-8");
    auto array = (jbyteArray) env->CallObjectMethod(text, env->GetMethodID(env->GetObjectClass(text), "getBytes", "(Ljava/lang/String;)[B"), charset);
    std::string bytes(env->GetArrayLength(array), '\0');
    env->GetByteArrayRegion(array, 0, (jsize) bytes.size(), (jbyte *) &bytes[0]);
    env->DeleteLocalRef(array);
    env->DeleteLocalRef(charset);
    return bytes;
}

// Length of the prefix that ends on a whole UTF-8 character; a started character is held back.
static size_t wholeCharacters(const std::string &s) {
    size_t n = s.size();
    for (size_t i = n; i > 0 && n - i < 4; i--) {
        auto c = (unsigned char) s[i - 1];
        if ((c & 0xC0) == 0x80) {
            continue;
        }
        size_t need = c >= 0xF0 ? 4 : c >= 0xE0 ? 3 : c >= 0xC0 ? 2 : 1;
        return n - (i - 1) < need ? i - 1 : n;
    }
    return n;
}

extern "C" {

JNIEXPORT jboolean JNICALL Java_app_lordafen_llama_LlamaBridge_nativeLoad(JNIEnv *env, jclass, jstring path, jint contextSize, jint threads) {
    std::lock_guard<std::mutex> lock(guard);
    static bool quiet = (llama_log_set([](ggml_log_level, const char *, void *) {}, nullptr), llama_backend_init(), true);
    (void) quiet;
    release();
    model = llama_model_load_from_file(javaToUtf8(env, path).c_str(), llama_model_default_params());
    if (model == nullptr) {
        return JNI_FALSE;
    }
    llama_context_params params = llama_context_default_params();
    params.n_ctx = params.n_batch = (uint32_t) contextSize;
    params.n_threads = params.n_threads_batch = threads;
    ctx = llama_init_from_model(model, params);
    if (ctx == nullptr) {
        release();
    }
    return ctx != nullptr;
}

JNIEXPORT void JNICALL Java_app_lordafen_llama_LlamaBridge_nativeUnload(JNIEnv *, jclass) {
    stopping = true;
    std::lock_guard<std::mutex> lock(guard);
    release();
}

JNIEXPORT jboolean JNICALL Java_app_lordafen_llama_LlamaBridge_nativeIsLoaded(JNIEnv *, jclass) {
    return ctx != nullptr;
}

JNIEXPORT void JNICALL Java_app_lordafen_llama_LlamaBridge_nativeStop(JNIEnv *, jclass) {
    stopping = true;
}

JNIEXPORT jstring JNICALL Java_app_lordafen_llama_LlamaBridge_nativeChat(JNIEnv *env, jclass, jstring promptJoined, jint maxTokens, jfloat temperature, jobject callback) {
    std::lock_guard<std::mutex> lock(guard);
    stopping = false;
    if (ctx == nullptr) {
        env->ThrowNew(env->FindClass("java/lang/IllegalStateException"), "No model is loaded on this device.");
        return nullptr;
    }
    const llama_vocab *vocab = llama_model_get_vocab(model);
    std::string prompt = javaToUtf8(env, promptJoined);
    std::vector<llama_token> tokens(-llama_tokenize(vocab, prompt.data(), (int32_t) prompt.size(), nullptr, 0, true, true));
    llama_tokenize(vocab, prompt.data(), (int32_t) prompt.size(), tokens.data(), (int32_t) tokens.size(), true, true);
    llama_memory_clear(llama_get_memory(ctx), false);
    if (llama_decode(ctx, llama_batch_get_one(tokens.data(), (int32_t) tokens.size())) != 0) {
        env->ThrowNew(env->FindClass("java/lang/IllegalStateException"), "The prompt does not fit the context.");
        return nullptr;
    }

    llama_sampler *sampler = llama_sampler_chain_init(llama_sampler_chain_default_params());
    if (temperature > 0) {
        llama_sampler_chain_add(sampler, llama_sampler_init_top_k(40));
        llama_sampler_chain_add(sampler, llama_sampler_init_top_p(0.95f, 1));
        llama_sampler_chain_add(sampler, llama_sampler_init_temp(temperature));
        llama_sampler_chain_add(sampler, llama_sampler_init_dist(LLAMA_DEFAULT_SEED));
    } else {
        llama_sampler_chain_add(sampler, llama_sampler_init_greedy());
    }
    jmethodID onToken = env->GetMethodID(env->GetObjectClass(callback), "onToken", "(Ljava/lang/String;)V");
    std::string text;
    std::string pending;
    llama_token token;
    for (int i = 0; i < maxTokens && !stopping; i++) {
        token = llama_sampler_sample(sampler, ctx, -1);
        bool eog = llama_vocab_is_eog(vocab, token);
        bool last = eog || i + 1 == maxTokens;
        if (!eog) {
            char piece[256];
            int n = llama_token_to_piece(vocab, token, piece, sizeof piece, 0, false);
            pending.append(piece, n > 0 ? n : 0);
        }
        size_t whole = last ? pending.size() : wholeCharacters(pending);
        if (whole > 0) {
            jstring chunk = utf8ToJava(env, pending.substr(0, whole));
            text.append(pending, 0, whole);
            pending.erase(0, whole);
            env->CallVoidMethod(callback, onToken, chunk);
            env->DeleteLocalRef(chunk);
        }
        if (last || env->ExceptionCheck() || llama_decode(ctx, llama_batch_get_one(&token, 1)) != 0) {
            break;
        }
    }
    llama_sampler_free(sampler);
    if (env->ExceptionCheck()) {
        return nullptr;
    }
    return utf8ToJava(env, text);
}

}
