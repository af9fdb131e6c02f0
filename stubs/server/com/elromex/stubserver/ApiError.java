package com.elromex.stubserver;

/**
 * An error reply of the stand-in backend: HTTP status plus the JSON body {"code":…,"msg":…}
 * that the app reads (APIErrorHandler, RegisterActivity, …).
 */
final class ApiError extends RuntimeException {
    final int status;
    final int code;

    ApiError(int status, int code, String msg) {
        super(msg);
        this.status = status;
        this.code = code;
    }

    static ApiError badRequest(String msg) {
        return new ApiError(400, 400, msg);
    }

    static ApiError unauthorized(String msg) {
        return new ApiError(401, 401, msg);
    }

    static ApiError forbidden(String msg) {
        return new ApiError(403, 403, msg);
    }

    static ApiError notFound(String msg) {
        return new ApiError(404, 404, msg);
    }

    static ApiError conflict(String msg) {
        return new ApiError(412, 412, msg);
    }
}
