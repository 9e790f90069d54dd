/*
 * Serves registered files over HTTP GET and accepts uploads over PUT into one directory. GET looks
 * up the request's path info in a map filled by exposeFile, so only paths mapped there are
 * returned. PUT writes a new file beneath filesUploadDirectory and refuses targets that resolve
 * outside it or already exist. The upload directory is created in the constructor, which throws
 * ACSRuntimeException if that fails.
 */
package com.galnolix.acs.server;

import com.galnolix.acs.util.exception.ACSRuntimeException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileServingServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(FileServingServlet.class);

    /**
     * Keys are matched exactly against the request's path info, which begins with a slash.
     */
    private final Map<String, File> pathSpecToFile = new HashMap<String, File>();
    private final File filesUploadDirectory;

    public FileServingServlet(File filesUploadDirectory) {
        this.filesUploadDirectory = filesUploadDirectory;
        try {
            FileUtils.forceMkdir(filesUploadDirectory);
        } catch (IOException e) {
            throw new ACSRuntimeException("Failed to create directory for files upload.", e);
        }
    }

    void exposeFile(File originalFile, String pathSpec) {
        // A repeated pathSpec replaces the earlier file after a warning, so the last registration
        // wins.
        if (pathSpecToFile.containsKey(pathSpec)) {
            logger.warn("Overwriting path spec - file mapping for: {}", pathSpec);
        }
        pathSpecToFile.put(pathSpec, originalFile);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String fileRelativePath = req.getPathInfo();
        File fileToGet = pathSpecToFile.get(fileRelativePath);
        // An unmapped path answers 404 without touching the filesystem.
        if (fileToGet == null) {
            resp.sendError(HttpStatus.NOT_FOUND_404);
            return;
        }

        resp.setStatus(HttpStatus.OK_200);
        resp.setContentLength((int) fileToGet.length());
        resp.setContentType("application/octet-stream");
        FileUtils.copyFile(fileToGet, resp.getOutputStream());
        resp.getOutputStream().close();
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String fileRelativePath = req.getPathInfo();
        File fileToPut = new File(filesUploadDirectory, fileRelativePath);
        // The check compares canonical paths, so path info such as "/../x" that resolves outside
        // the upload directory gets 403 before anything is created.
        if (!isParentChild(filesUploadDirectory, fileToPut)) {
            resp.sendError(HttpStatus.FORBIDDEN_403);
            return;
        }
        // An existing target is rejected with 409, so an upload never replaces a file.
        if (fileToPut.exists()) {
            resp.sendError(HttpStatus.CONFLICT_409, String.format("File '%s' already exists, overwrites forbidden.", fileRelativePath));
            return;
        }

        // Directories named in the relative path are created first, so "/dir/sub/f.bin" works in
        // an empty upload directory.
        FileUtils.forceMkdir(fileToPut.getParentFile());
        FileUtils.copyInputStreamToFile(req.getInputStream(), fileToPut);
        // 204 reports success with no response body.
        resp.setStatus(HttpStatus.NO_CONTENT_204);
    }

    private static boolean isParentChild(File parent, File child) throws IOException {
        File parentFile = parent.getCanonicalFile();
        File childFile = child.getCanonicalFile();
        // compares whole path components, so a sibling directory sharing the name prefix is not accepted
        return childFile.toPath().startsWith(parentFile.toPath());
    }
}
