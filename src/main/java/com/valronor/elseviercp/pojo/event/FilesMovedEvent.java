package com.valronor.elseviercp.pojo.event;

/**
 * A generic event to signify the end of the moving files process.
 */
public class FilesMovedEvent {

    /**
     * MoveFilesService sends this when no move is pending and after a move run. It is not sent
     * when the service stops for lack of space.
     */
    public FilesMovedEvent() {
    }
}
