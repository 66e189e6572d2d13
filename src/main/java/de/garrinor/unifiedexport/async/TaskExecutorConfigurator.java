/*
 * Once Spring has injected both properties, sets the core and maximum size of the injected thread
 * pool to the same maxPoolSize, so the pool has a fixed size.
 */
package de.garrinor.unifiedexport.async;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class TaskExecutorConfigurator implements InitializingBean {
    private ThreadPoolTaskExecutor threadPoolTaskExecutor;
    private int maxPoolSize;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Core is set to the same value because a ThreadPoolExecutor adds threads beyond core only
        // once its queue is full; with core equal to max, tasks get their own thread up to the
        // limit before they queue.
        threadPoolTaskExecutor.setCorePoolSize(maxPoolSize);
        threadPoolTaskExecutor.setMaxPoolSize(maxPoolSize);
    }

    public void setThreadPoolTaskExecutor(ThreadPoolTaskExecutor threadPoolTaskExecutor) {
        this.threadPoolTaskExecutor = threadPoolTaskExecutor;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }
}
