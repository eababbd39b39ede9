package com.veldano.webrtc.plugin;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Handles visiting and deleting of files.
 */
class FileCleanupVisitor implements FileVisitor<Path> {

    /**
     * Walk rules: every directory is entered, and files of 65 bytes or less are deleted. One
     * unreadable file ends the whole walk, while directory errors are ignored.
     */
    final WebRTCPlugin plugin;

    /**
     * Create a visitor for the given plugin
     * 
     * @param plugin owning plugin
     */
    FileCleanupVisitor(WebRTCPlugin plugin) {
        this.plugin = plugin;
    }

    /** {@inheritDoc} */
    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        // Never skips a subtree, so every nested level is scanned.
        return allowDirectory(dir, attrs);
    }

    /**
     * Check files whether they need to be deleted.
     *
     * {@inheritDoc}
     */
    @Override
    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
        return deleteSmallFile(file, attrs);
    }

    /** {@inheritDoc} */
    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
        return logVisitFailure(file, exc);
    }

    /** {@inheritDoc} */
    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        // Errors raised while listing a directory are dropped, and the walk goes on with its
        // siblings.
        return ignoreVisitError(dir, exc);
    }

    /**
     * Continues visiting after a directory has been visited.
     * 
     * @param dir directory
     * @param exc ioexception
     * @return traversal result
     * @throws IOException on error
     */
    public FileVisitResult ignoreVisitError(Path dir, IOException exc) throws IOException {
        return FileVisitResult.CONTINUE;
    }

    /**
     * Logs the failure and stops the traversal.
     * 
     * @param file file that failed
     * @param exc ioexception
     * @return traversal result
     * @throws IOException on error
     */
    public FileVisitResult logVisitFailure(Path file, IOException exc) throws IOException {
        // One failing file stops the walk, so files after it in walk order are left in place.
        WebRTCPlugin.log.warn("Exception checking files", exc);
        // break out in case of a file failure
        return FileVisitResult.TERMINATE;
    }

    /**
     * Allows directory traversal
     *
     * @param dir directory
     * @param attrs directory attributes
     * @return traversal result
     */
    public FileVisitResult allowDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        return FileVisitResult.CONTINUE;
    }

    /**
     * Deletes the file if its size is at most 65 bytes.
     *
     * @param file path to file
     * @param attrs file attributes
     * @return file visiting continuance result
     * @throws IOException on delete failure
     */
    public FileVisitResult deleteSmallFile(final Path file, final BasicFileAttributes attrs) throws IOException {
        // A null path is passed over rather than deleted.
        if (file == null) {
            return FileVisitResult.CONTINUE;
        }
        final long filesize = attrs.size();
        // The threshold is inclusive, so 0-byte and 65-byte files go and a 66-byte file stays. The
        // size comes from the attributes read during the walk and is not read again.
        if (filesize <= 65L) {
            // remove
            if (Files.deleteIfExists(file)) {
                WebRTCPlugin.log.debug("Removed: {}", file);
            }
        }
        return FileVisitResult.CONTINUE;
    }

}
