/*
 * Keeps an in-memory cache of cloud auth settings, one AuthInfo per regular file in a folder,
 * keyed by file name. The single instance loads the folder when first created, and a daemon thread
 * rereads it every five minutes. Each pass first drops entries whose file is gone, then parses
 * each file and stores new or changed ones. Registered listeners hear of each add, update and
 * remove, and an error in one listener is logged without stopping the others.
 */
package com.mirovio.neptune.cloudstorage.client.auth;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * cloud auth information loader
 *
 */
public class AuthInfoLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthInfoLoader.class);

    public static final String KEY_AUTH_INFO_FOLDER = "authInfo.folder";
    public static final String DEFAULT_AUTH_INFO_FOLDER = "/opt/cms/cloud-storage-auth-info";
    public static final String SEPARATOR = ".";
    public static final int DELAY_PERIOD_IN_MINUTES = 5;

    /**
     * Read once when the class initializes, so setting the authInfo.folder system property later
     * has no effect.
     */
    private static final String CONF_FILE_PATH = System.getProperty(KEY_AUTH_INFO_FOLDER,
            DEFAULT_AUTH_INFO_FOLDER);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Keyed by file name only; for example, a file at .../storage1 is found under "storage1".
     */
    private static Map<String/* filename */, AuthInfo> authInfoCache = new ConcurrentHashMap<>();

    /**
     * Copy-on-write, so listeners can be added or removed while a reload iterates the list to
     * notify them.
     */
    private static List<IAuthInfoUpdateListener> listenerList = new CopyOnWriteArrayList<>();

    /**
     * Its thread is a daemon, so it does not keep the JVM from exiting.
     */
    private static ScheduledExecutorService executorService =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "auth-info-loader");
                thread.setDaemon(true);
                return thread;
            });

    private static AuthInfoLoader authInfoLoader;

    public static synchronized AuthInfoLoader getInstance() {
        if (authInfoLoader == null) {
            authInfoLoader = new AuthInfoLoader();
        }
        return authInfoLoader;
    }

    /**
     * Schedules the periodic reload before loading. The first scheduled run comes five minutes
     * later, while load fills the cache now, in the calling thread.
     */
    private AuthInfoLoader() {
        startWatchAuthInfoChange();
        load();
    }

    public void addListener(IAuthInfoUpdateListener authInfoUpdateListener) {
        listenerList.add(authInfoUpdateListener);
    }

    public void removeListener(IAuthInfoUpdateListener authInfoUpdateListener) {
        listenerList.remove(authInfoUpdateListener);
    }

    private void load() {
        // Starting from an empty cache makes every file found count as an add.
        authInfoCache.clear();
        reload();
    }

    /**
     * Reloading auth information, automatically executed as scheduled task
     *
     */
    public void reload() {
        LOGGER.debug("{} Reload at {}", Thread.currentThread().getName(), new Date());

        File dir = new File(CONF_FILE_PATH);
        // With no readable folder, every cached entry is dropped and each listener is told of the
        // removal.
        if (!dir.isDirectory() || !dir.canRead()) {
            LOGGER.warn("{} is not a readable folder.", CONF_FILE_PATH);
            cleanDeletedAuthInfoInCache(Collections.emptyList());
            return;
        }
        // First pass: drops cached names that no longer have a regular file, telling listeners of
        // each removal; subfolders are ignored.
        try (Stream<File> stream = Arrays.asList(dir.listFiles()).stream().filter(File::isFile);) {
            List<String> fileNameList = stream.map(File::getName).collect(Collectors.toList());
            cleanDeletedAuthInfoInCache(fileNameList);
        }

        // Second pass lists the folder again and parses every regular file into the cache.
        try (Stream<File> stream = Arrays.asList(dir.listFiles()).stream().filter(File::isFile);) {
            stream.forEach(this::loadConfigFileToCache);
        }
    }

    /**
     * Returns null when no file of that name was loaded or the file has since been removed.
     */
    public AuthInfo getAuthInfo(String authTarget) {
        return authInfoCache.get(authTarget);
    }

    /**
     * Loading the auth information from config file, and save to cache
     *
     * @param config auth config file
     */
    private void loadConfigFileToCache(File config) {
        LOGGER.debug("{} Loading file: {}", Thread.currentThread().getName(), config.getAbsolutePath());

        AuthInfo authInfo;
        try {
            authInfo = MAPPER.readValue(config, AuthInfo.class);
        } catch (IOException e) {
            // A file that fails to parse leaves any entry already cached under its name in place,
            // since the first pass removes only entries whose file is gone.
            LOGGER.error("Error while loading the config file [{}}] : {}", config.getAbsolutePath(), e.getMessage());
            return;
        }

        // update cache
        if (!authInfoCache.containsKey(config.getName())) {
            LOGGER.debug("Add {} to authInfoCache.", config.getName());
            authInfoCache.put(config.getName(), authInfo);
            listenerList.forEach(lambdaWrapper(e -> e.add(config.getName(), authInfoCache.get(config.getName()))));
        } else if (!authInfo.equals(authInfoCache.get(config.getName()))) {
            LOGGER.debug("Update {}", config.getName());
            authInfoCache.put(config.getName(), authInfo);
            listenerList.forEach(lambdaWrapper(e -> e.update(config.getName(), authInfoCache.get(config.getName()))));
        }
    }

    /**
     * clean invalid cache
     *
     * @param fileNameList existed auth config file name list
     */
    private void cleanDeletedAuthInfoInCache(List<String/* filename */> fileNameList) {
        Iterator<String> iter = authInfoCache.keySet().iterator();
        while (iter.hasNext()) {
            String cacheFileName = iter.next();
            if (!fileNameList.contains(cacheFileName)) {
                LOGGER.debug("Remove {} from authInfoCache.", cacheFileName);
                // Listeners are told before the entry is removed, so they still receive its last
                // AuthInfo.
                listenerList.forEach(lambdaWrapper(e -> e.remove(cacheFileName, authInfoCache.get(cacheFileName))));
                iter.remove();
            }
        }
    }

    /**
     * Launching scheduled task, to refresh the auth information periodically
     *
     */
    private void startWatchAuthInfoChange() {
        // Five minutes is both the initial delay and the period. A run that throws would stop all
        // later runs, which is one reason listener errors are caught.
        executorService.scheduleAtFixedRate(this::reload, DELAY_PERIOD_IN_MINUTES, DELAY_PERIOD_IN_MINUTES, TimeUnit.MINUTES);
    }

    private Consumer<IAuthInfoUpdateListener> lambdaWrapper(Consumer<IAuthInfoUpdateListener> consumer) {
        // Catches any Exception from one listener and logs it, so the rest are still notified and
        // the reload goes on.
        return i -> {
            try {
                consumer.accept(i);
            } catch (Exception e) {
                LOGGER.error("Fail to notify IAuthInfoUpdateListener [{}].", i, e);
            }
        };
    }
}
