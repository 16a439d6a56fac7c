/*
 * Modules register report parts through getDiagnosticInfo and take part in the check through
 * OnIntegrationInterceptor. checkIntegration lets each interceptor add fields, posts them as JSON
 * and hands the parsed answer back to the same interceptors. It then calls onReport with
 * buildReport's text. When the request fails, the report is built without the answer. buildReport
 * walks the registered parts in order of first registration.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Consumer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks the app's integration with the backend and reports it, one part per registered
 * {@link DiagnosticInfo}.
 */
public final class MRGSIntegrationCheck {
    /**
     * This map's insertion order is the order of the report's parts; it is guarded by its own
     * monitor.
     */
    private static final Map<Class<? extends DiagnosticInfo>, DiagnosticInfo> INFOS = new LinkedHashMap<>();

    private MRGSIntegrationCheck() {
    }

    /**
     * One instance per class, made and registered on the first call.
     */
    @SuppressWarnings("unchecked")
    public static <T extends DiagnosticInfo> T getDiagnosticInfo(Class<T> type) {
        // The lock makes the lookup and the put one step, so two threads asking for the same class
        // get one instance.
        synchronized (INFOS) {
            DiagnosticInfo info = INFOS.get(type);
            if (info == null) {
                try {
                    final Constructor<T> constructor = type.getDeclaredConstructor();
                    // setAccessible reaches private constructors such as CoreDiagnostic's.
                    constructor.setAccessible(true);
                    info = constructor.newInstance();
                } catch (Exception e) {
                    // Any failure to construct, such as a missing no-argument constructor, becomes
                    // an IllegalStateException, and nothing is registered.
                    throw new IllegalStateException("Can't create " + type, e);
                }
                INFOS.put(type, info);
            }
            return (T) info;
        }
    }

    /**
     * Sends the check-integration request with what the modules add, hands them the answer, then
     * gives the report.
     */
    public static void checkIntegration(final Consumer<String> onReport) {
        // The same list handles the request and the result, so each module that added fields also
        // reads the answer.
        final List<OnIntegrationInterceptor> interceptors = MRGServiceImpl.getInstance().getModules(OnIntegrationInterceptor.class);
        final CheckIntegrationRequest request = new CheckIntegrationRequest();
        for (OnIntegrationInterceptor interceptor : interceptors) {
            interceptor.onInterceptRequest(request);
        }
        final HttpRequest httpRequest = new HttpRequest.Builder()
                .url(MRGServiceImpl.getInstance().getHost().checkIntegration())
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, MRGSJson.stringWithMap(request.postParams)))
                .build();
        TransferManager.requestAsync(httpRequest, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MRGSLog.error("MRGSIntegrationCheck: request failed: " + e);
                onReport.accept(buildReport());
            }

            @Override
            public void onResponse(Call call, HttpResponse response) {
                final MRGSMap answer = MRGSJson.mapWithString(response.body());
                // An empty or non-object body parses to null and is replaced by an empty map, so
                // interceptors never get null.
                final CheckIntegrationResult result = new CheckIntegrationResult(answer != null ? answer : new MRGSMap());
                for (OnIntegrationInterceptor interceptor : interceptors) {
                    interceptor.onIntegrationResult(result);
                }
                onReport.accept(buildReport());
            }
        });
    }

    public static String buildReport() {
        final List<DiagnosticInfo> infos;
        synchronized (INFOS) {
            // A copy taken under the lock, so module code runs without holding it and
            // registrations made meanwhile don't disturb the loop.
            infos = new ArrayList<>(INFOS.values());
        }
        final StringBuilder report = new StringBuilder();
        // Each part adds its result line, then its settings if it says it has any, then non-empty
        // recommendations, each ending in a newline.
        for (DiagnosticInfo info : infos) {
            report.append(info.getIntegrationResult()).append('\n');
            if (info.hasSettings()) {
                report.append(info.getSettingsInfo()).append('\n');
            }
            final String recommendations = info.getRecommendations();
            if (recommendations != null && !recommendations.isEmpty()) {
                report.append(recommendations).append('\n');
            }
        }
        return report.toString();
    }
}
