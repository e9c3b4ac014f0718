/*
 * Accepts drags only as copies, and on a drop reads the dropped file list and passes it, with the
 * destination path fixed at construction, to DNDUpload.task while starting DNDUpload.timer. If
 * reading the list or handing it off throws, both the timer and the task are stopped and the stack
 * trace is printed.
 */
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.List;

/**
 * Drop target that hands dropped files to the upload task.
 */
class DropPadTarget extends Thread implements DropTargetListener {
  
  String destPath;
  
  public DropPadTarget(String thisDestPath) {
    destPath = thisDestPath;
  }
  
  /**
   * The drag source is told the drop succeeded only when the list was read and handed off; any
   * exception leaves isOk false.
   */
  public void drop(DropTargetDropEvent e) {
    boolean isOk = false;
    DropTargetContext context = e.getDropTargetContext();
    e.acceptDrop(DnDConstants.ACTION_COPY);
    Transferable t = e.getTransferable();
    try {
      
      List list = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
      DNDUpload.timer.start();
      DNDUpload.task.go(list, destPath);
      isOk = true;
      
    } catch (Exception ex) {
      DNDUpload.timer.stop();
      DNDUpload.task.stop();
      ex.printStackTrace(System.err);
    }
    context.dropComplete(isOk);
    
  }
  
  public void dragEnter(DropTargetDragEvent e) {
    e.acceptDrag(DnDConstants.ACTION_COPY);
  }
  
  public void dragOver(DropTargetDragEvent e) {
    e.acceptDrag(DnDConstants.ACTION_COPY);
  }
  
  public void dragExit(DropTargetEvent e) {}
  
  public void dropActionChanged(DropTargetDragEvent e) {}
  
  public void dragScroll(DropTargetDragEvent e) {}
}
