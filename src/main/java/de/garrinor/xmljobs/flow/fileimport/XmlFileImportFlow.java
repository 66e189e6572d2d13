/*
 * Imports the files of a folder through a pool of worker threads, one task per file. execute
 * installs an ImportOneFileFlow on the FolderQueryAction and runs the folder query. Each
 * ImportOneFileFlow run reads the file from the context's "file" attribute, submits an
 * ImportFileCallable and records its Future in importFutures. Each callable builds its own Groovy
 * hooks and ImportFileService, runs the import on a copy of the context, and copies the stop-job
 * flag back to the shared context. After the query returns, execute waits on the recorded futures
 * and turns the first failure into an XmlJobsException after cancelling unfinished imports.
 */
package de.garrinor.xmljobs.flow.fileimport;

import de.garrinor.xmljobs.flow.FlowContext;
import de.garrinor.xmljobs.flow.XmlFlow;
import de.garrinor.xmljobs.flow.action.FolderQueryAction;
import de.garrinor.xmljobs.flow.action.GroovyAction;
import de.garrinor.xmljobs.flow.action.XmlImportAction;
import de.garrinor.xmljobs.flow.domain.XmlJobsException;

import groovy.lang.GroovyShell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * XmlFileImportFlow:
 * <p/>
 * - first read folder and get a file list
 * - for each file import the flow
 * <p/>
 * - for each sub flow: sub flow is the import flow
 * <p/>
 * - parallelism of imports can be configured
 * <p/>
 * - sub flow: read file, check conditions on file, import file, call groovy scripts
 */

public class XmlFileImportFlow implements XmlFlow {

    /**
     * Pool that runs every ImportFileCallable; when parallelImport is set, its capacity decides
     * how many imports overlap.
     */
    private ExecutorService importFileExecutorService;

    private FolderQueryAction folderQueryAction;

    private XmlImportAction xmlImportAction;

    private String onImportSuccessfulGroovy;
    private String onImportNotFoundGroovy;
    private String onImportExceptionGroovy;

    private String folder;

    private String wildCard;

    /**
     * Passed unparsed to the folder query action; stays "0" unless the flow definition sets a
     * quiet period.
     */
    private String quietPeriod = "0";
    private boolean parallelImport;

    /**
     * The same list is handed to every ImportFileService, so all files are checked against the
     * same import configurations.
     */
    private List<ImportConfiguration> importConfigurations = new ArrayList<ImportConfiguration>();

    /**
     * Filled by ImportOneFileFlow while the folder query runs, then read by execute in submission
     * order.
     */
    private List<Future<Void>> importFutures = new ArrayList<Future<Void>>();


    @Override
    public void execute(FlowContext flowContext) {

        // Installed before the query runs, so each file the action hands to the sub flow is
        // submitted as an import.
        folderQueryAction.setSubFlow(new ImportOneFileFlow());
        folderQueryAction.execute(folder, wildCard, quietPeriod, flowContext);

        // first search for exceptions in running import jobs and terminate if any

        for (Future<Void> importFuture : importFutures) {
            // Futures are awaited in submission order, so a failure surfaces only after earlier
            // imports finish; with three files where the second throws, get() blocks on the first,
            // then the second's get() raises.
            try {
                importFuture.get();
            } catch (Exception e) {

                // cancel all imports that are not finished yet
                for (int i = importFutures.size() - 1; i >= 0; i--) {
                    Future<Void> future = importFutures.get(i);
                    if (!future.isDone()) {
                        future.cancel(true);
                    }
                }

                // Wraps the ExecutionException or InterruptedException, and later futures are no
                // longer awaited.
                throw new XmlJobsException(e);
            }
        }
    }

    public void setImportFileExecutorService(ExecutorService importFileExecutorService) {
        this.importFileExecutorService = importFileExecutorService;
    }

    public void setFolderQueryAction(FolderQueryAction folderQueryAction) {
        this.folderQueryAction = folderQueryAction;
    }

    public void setXmlImportAction(XmlImportAction xmlImportAction) {
        this.xmlImportAction = xmlImportAction;
    }

    public void setOnImportSuccessfulGroovy(String onImportSuccessfulGroovy) {
        this.onImportSuccessfulGroovy = onImportSuccessfulGroovy;
    }

    public void setOnImportNotFoundGroovy(String onImportNotFoundGroovy) {
        this.onImportNotFoundGroovy = onImportNotFoundGroovy;
    }

    public void setOnImportExceptionGroovy(String onImportExceptionGroovy) {
        this.onImportExceptionGroovy = onImportExceptionGroovy;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setWildCard(String wildCard) {
        this.wildCard = wildCard;
    }

    public void setQuietPeriod(String quietPeriod) {
        this.quietPeriod = quietPeriod;
    }

    public void setParallelImport(boolean parallelImport) {
        this.parallelImport = parallelImport;
    }

    public void setImportConfigurations(List<ImportConfiguration> importConfigurations) {
        this.importConfigurations = importConfigurations;
    }

    /**
     * Goes through the FlowContext copy constructor, so attributes an import sets stay on its own
     * copy; only the stop-job flag is passed back in call().
     */
    FlowContext cloneFlowContext(FlowContext flowContext) {
        return new FlowContext(flowContext);
    }

    // class used as sub flow
    class ImportOneFileFlow implements XmlFlow {

        @Override
        public void execute(FlowContext flowContext) {

            // import one file asynchronously with its context
            File file = (File) flowContext.getAttribute("file");

            // The task receives the context supplied to this sub flow; cloning happens inside the
            // task.
            Future<Void> importFuture = importFileExecutorService.submit(new ImportFileCallable(file, flowContext));
            importFutures.add(importFuture); // for proper error termination

            // In sequential mode this blocks until the file's import ends before control returns
            // for the next file, so at most one import runs at a time.
            if (!parallelImport) {
                try {
                    importFuture.get();
                } catch (Exception e) {
                    // ignore, is also contained in list if several future jobs running parallel
                }
            }
        }
    }

    class ImportFileCallable implements Callable<Void> {

        private final File file;
        private final FlowContext flowContext;

        ImportFileCallable(File file, FlowContext flowContext) {
            this.file = file;
            this.flowContext = flowContext;
        }

        @Override
        public Void call() throws Exception {
            FlowContext clonedFlowContext = null;
            try {

                // Fresh GroovyActions, each with its own GroovyShell, are built per file, so
                // concurrent imports never share a shell.
                GroovyAction onImportSuccessfulGroovyAction = new GroovyAction();
                onImportSuccessfulGroovyAction.setGroovyShell(new GroovyShell());
                onImportSuccessfulGroovyAction.setScriptContent(onImportSuccessfulGroovy);

                GroovyAction onImportNotFoundGroovyAction = new GroovyAction();
                onImportNotFoundGroovyAction.setGroovyShell(new GroovyShell());
                onImportNotFoundGroovyAction.setScriptContent(onImportNotFoundGroovy);

                GroovyAction onImportExceptionGroovyAction = new GroovyAction();
                onImportExceptionGroovyAction.setGroovyShell(new GroovyShell());
                onImportExceptionGroovyAction.setScriptContent(onImportExceptionGroovy);

                ImportFileService importFileService =
                        createImportFileService(onImportSuccessfulGroovyAction, onImportNotFoundGroovyAction, onImportExceptionGroovyAction);

                // If anything before this throws, clonedFlowContext stays null and the finally
                // block skips the flag copy.
                clonedFlowContext = cloneFlowContext(flowContext);

                importFileService.process(file, importConfigurations, clonedFlowContext);
            } finally {
                // Runs even when process throws, so a stop-job request from a failing import still
                // reaches the shared context.
                if (clonedFlowContext != null && clonedFlowContext.isStopJobOnly()) {
                    flowContext.setStopJobOnly();
                }
            }
            // Callable<Void> needs a return value; null marks plain completion, while errors
            // travel as the thrown exception.
            return null;
        }

        ImportFileService createImportFileService(GroovyAction afterFileImportedGroovyAction, GroovyAction afterNoImportFoundGroovyAction, GroovyAction afterImportExceptionGroovyAction) {
            // Every file's service shares the single xmlImportAction and its definition processor.
            return new ImportFileService(xmlImportAction, afterFileImportedGroovyAction, afterNoImportFoundGroovyAction, afterImportExceptionGroovyAction);
        }
    }
}
