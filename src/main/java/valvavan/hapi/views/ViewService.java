package valvavan.hapi.views;

import com.valvavan.util.ThreadGuard;
import com.valvavan.util.AppLog;

import java.util.concurrent.ExecutionException;

import valvavan.core.UpException;
import valvavan.hapi.UpDocument;
import valvavan.hapi.UpService;
import valvavan.hapi.UpServiceFactory;
import valvavan.hapi.UpTask;
import valvavan.hapi.UpTask.State;
import valvavan.hapi.UpTaskContext;
import valvavan.hapi.UpTaskObserver;
import valvavan.hapi.UpTaskQueue;
import valvavan.hapi.UpTaskQueueManager;
import valvavan.hapi.UpViewId;
import valvavan.hapi.Valvavan;
import valvavan.hapi.document.AbstractUpDocumentTask;
import valvavan.hapi.document.UpDocumentCopyTask;

/**
 * Entry point for view and document operations. Each public method checks its arguments, creates
 * one task, queues it and returns it at once. copyDocumentSync, and copyAndAddDocumentToView when
 * the views differ, also wait for a copy to finish. View tasks and document tasks go to separate
 * queues, each with its own listener.
 */
public class ViewService extends UpService {


	private static final String DOC_OPERATION_QUEUE_NAME = "doc_operation_queue";
	private static final String VIEW_OPERATION_QUEUE_NAME = "view_operation_queue";
	private UpTaskQueueManager mgr;
    private UpTaskQueue<UpAbstractViewTask> viewQueue;
    private UpTaskQueue<AbstractUpDocumentTask> docOpQueue;
    private UpTaskObserver<AbstractUpDocumentTask> docTaskObserver;
    private UpTaskObserver<UpAbstractViewTask> viewTaskObserver;
    

	/**
	 * Log tag for every message this service writes.
	 */
	static final String TAG = ViewService.class.getSimpleName();
    
    /*
     * 
     * We need to register the service factory
     */
    static{
    	// Register ViewService so that the service can be retrieved
        UpService.registerServiceFactory(ViewService.class, new UpServiceFactory<ViewService>() {
 
            @Override
            protected ViewService createService(Valvavan workroom) {
                return new ViewService(workroom);
            }
        }); 
    }

    /**
     * Package-private, so instances are expected to come from the factory registered in the static
     * block.
     */
    ViewService(Valvavan workRoom) {
        super(workRoom);
        
        // The queue manager comes from the same Valvavan instance this service belongs to.
        mgr = workRoom.getService(UpTaskQueueManager.class);
        
        // View tasks and document tasks use separate queues. A listener set for one never sees the
        // other's tasks.
        viewQueue = mgr.createQueue(UpAbstractViewTask.class, 100L, VIEW_OPERATION_QUEUE_NAME);
        docOpQueue = mgr.createQueue(AbstractUpDocumentTask.class, 100L, DOC_OPERATION_QUEUE_NAME);
        
    }

    /*
     * Simple wrapper methods that create the various tasks and queue them
     */
	/**
	 * This will add a document to the view 
	 * @param viewId the view in which to add the doc
	 * @param doc the document to add
	 * @param homeViewId the home view
	 * @return task a queued UpViewAddDocumentTask
	 */
    public UpViewAddDocumentTask addDocumentToView(UpViewId viewId, 
			  UpDocument doc, UpViewId homeViewId, UpTaskContext ctx) {
    	// ctx is not checked and is passed on as given, null included.
    	if(viewId == null || doc == null || homeViewId == null)
    		throw new IllegalArgumentException("ViewId, UpDocument, and HomeViewId cannot be null");
    	
    	UpViewAddDocumentTask task = UpViewAddDocumentTask.create(viewId, doc, homeViewId, ctx);
    	viewQueue.addTask(task);
    	
    	AppLog.debug(TAG, "Adding document :" + doc + "\n\nin View : " + viewId.getAsString());
        return task;
    }

    /**
     * This will copy a document into the home view and, if the destination view is not the home view,
     * then add the copy to the destination view
     * @param viewId the view in which to add the doc
     * @param homeViewId the home view where the document should be copied to
     * @param doc the document to add
     * @return task a UpViewAddDocumentTask or UpDocumentCopyTask, or null if the copy failed
     */
    public UpTask copyAndAddDocumentToView( UpViewId viewId, UpViewId homeViewId,  
    										UpDocument doc, UpViewId srcViewId , UpTaskContext ctx) {
    	/*
    	 * Verifies the calling thread
    	 */
    	ThreadGuard.check();
    	if(viewId == null || homeViewId == null || doc == null || srcViewId == null)
    		throw new IllegalArgumentException("DestViewId, HomeViewId, UpDocument, and SrcViewId cannot be null");
    	UpTask task = null;
    	try {
    		/*
    		 * First copy document TO home view and wait for the copy
    		 */
    		if(!viewId.equals(homeViewId)){
    			// Blocks the calling thread until the copy finishes, because the add below needs
    			// the copied document from the completed task. If the copy fails, the UpException
    			// skips the add and task stays null.
    			UpDocumentCopyTask copyTask = copyDocumentSync(homeViewId, doc, srcViewId, ctx);
    			task = copyTask;
    			/*
    			 * now we have to add it to the view
    			 */
    			task = addDocumentToView(viewId, copyTask.getCreatedDocument(), homeViewId, ctx);
    		}else{
    			/*
    			 * otherwise the destination is the home view, so only queue the copy
    			 */
    			task = copyDocument(homeViewId, doc, srcViewId, ctx);
    		}
		} catch (UpException e) {
			// The exception is logged and swallowed. Callers see the failure only as a null
			// return, unless the add had already been queued.
			AppLog.warn(TAG,"Failed to copy document to home view " + e);
		}
         
        // This is null when copyDocumentSync threw. An IllegalArgumentException from
        // addDocumentToView is not caught here and reaches the caller.
        return task;
    }
    /*
     * Queues a copy of the document; homeViewId is only checked for null
     */
    public UpDocumentCopyTask copyDocument(UpViewId homeViewId, UpDocument doc, UpViewId srcViewId, UpTaskContext ctx) {
    	if(homeViewId == null || doc == null || srcViewId == null)
    		throw new IllegalArgumentException("HomeViewId, UpDocument, and SrcViewId cannot be null");
    	
    	// The copy task gets only the document, source view and context. homeViewId is not passed
    	// on.
    	UpDocumentCopyTask task = UpDocumentCopyTask.create(doc, srcViewId, ctx);
    	docOpQueue.addTask(task);
      
        return task;
    }
    /*
     * Queues a copy of the document and waits for it to complete
     */
    public UpDocumentCopyTask copyDocumentSync(UpViewId homeViewId, UpDocument doc, UpViewId srcViewId, UpTaskContext ctx) throws UpException {
    	if(homeViewId == null || doc == null || srcViewId == null)
    		throw new IllegalArgumentException("HomeViewId, UpDocument, and SrcViewId cannot be null");
    	
    	UpDocumentCopyTask task = UpDocumentCopyTask.create(doc, srcViewId, ctx);
    	// The task is queued before waiting, so this waits on work this queue will run.
    	docOpQueue.addTask(task);
    	try {
			task.waitForCompletion();
		} catch (ExecutionException e) {
			// ExecutionException is wrapped so callers only have to handle UpException.
			throw new UpException(e);
		}
    	
        return task;
    }
    /**
     * This will remove a document from the view 
     * @param viewId the view from which to remove the doc
     * @param doc the document to remove
     * @return task a queued UpViewRemoveDocumentTask
     */
     public UpViewRemoveDocumentTask removeDocumentFromView(UpViewId viewId, UpDocument doc, UpTaskContext ctx) {
    	 if(viewId == null || doc == null)
    		 throw new IllegalArgumentException("ViewId and UpDocument cannot be null");
     	
    	 UpViewRemoveDocumentTask task = UpViewRemoveDocumentTask.create(viewId, doc, ctx);
     	 viewQueue.addTask(task);
     	 
     	 AppLog.debug(TAG, "Removing document :" + doc + "\n\nin View : " + viewId.getAsString());
    	 return task;
     }

     /**
      * This method will invite a user with the given e-mail address to a view
      * @param viewId the view in which to invite the user to
      * @param email the e-mail address of the user to invite
      * @return UpViewInviteUsersTask which is also an instance of UpTask
      */
     public UpViewInviteUsersTask inviteUser(UpViewId viewId, String email, UpTaskContext ctx) {
    	 // An empty e-mail address is rejected as well as null.
    	 if(viewId == null || email == null || email.isEmpty())
    		 throw new IllegalArgumentException("ViewId and Email are required");
    		 
    	 UpViewInviteUsersTask task = UpViewInviteUsersTask.create(viewId, email, ctx);
    	 viewQueue.addTask(task);
    	 
    	 AppLog.info(TAG, "Inviting user " + email + " to viewId : " + viewId);
    	 return task;
     }

     /**
      * This will create a view with the name and return a task 
      * @param viewName 
      * @param ctx
      * @return UpViewCreateTask which is also an instance of UpTask
      */
     public UpViewCreateTask createView(String viewName, UpTaskContext ctx ) {
    	 // Only null is rejected. An empty name is passed on.
    	 if(viewName == null)
    		 throw new IllegalArgumentException("Name cannot be null");
    	 
    	 UpViewCreateTask task = UpViewCreateTask.create(viewName, ctx);
    	 viewQueue.addTask(task);
    	 return task;
     }

     /**
      * This will delete a view and return a task 
      * @param viewId 
      * @param ctx
      * @return UpViewDeleteTask which is also an instance of UpTask
      */
     public UpViewDeleteTask deleteView(UpViewId viewId, UpTaskContext ctx ) {
    	 if(viewId == null )
    		 throw new IllegalArgumentException("ViewId cannot be null");
    	 
    	 UpViewDeleteTask task = UpViewDeleteTask.create(viewId, ctx );
    	 viewQueue.addTask(task);
    	 return task;
     }

     /**
      * This will leave the view  and return a task 
      * @param viewId 
      * @param ctx
      * @return UpViewRemoveUserTask which is also an instance of UpTask
      */
     public UpViewRemoveUserTask leaveView(UpViewId viewId, UpTaskContext ctx ) {
    	 if(viewId == null )
    		 throw new IllegalArgumentException("ViewId cannot be null");
    	 
    	 // Leaving removes the current client's own user id from the view.
    	 UpViewRemoveUserTask task = UpViewRemoveUserTask.create(viewId, getClient().getUserId(), ctx );
    	 viewQueue.addTask(task);
    	 return task;
     }

     /**
      * This will rename the view  and return a task 
      * @param viewId 
      * @param newName 
      * @param ctx
      * @return UpViewRenameTask which is also an instance of UpTask
      */
     public UpViewRenameTask renameView(UpViewId viewId, String newName, UpTaskContext ctx ) {
    	 // newName is not checked and is passed on as given, null included.
    	 if(viewId == null )
    		 throw new IllegalArgumentException("ViewId cannot be null");
    	 
    	 UpViewRenameTask task = UpViewRenameTask.create(viewId, newName, ctx );
    	 viewQueue.addTask(task);
    	 return task;
     }

     /**
      * This will set the view  public or private and return a task 
      * @param viewId 
      * @param isPublic 
      * @param ctx
      * @return UpViewSetPublicTask which is also an instance of UpTask
      */
     public UpViewSetPublicTask setViewPublic(UpViewId viewId, boolean isPublic, UpTaskContext ctx ) {
    	 if(viewId == null )
    		 throw new IllegalArgumentException("ViewId cannot be null");
    	 
    	 UpViewSetPublicTask task = UpViewSetPublicTask.create(viewId, isPublic, ctx );
    	 viewQueue.addTask(task);
    	 return task;
     }

	public void setViewTaskListener(final TaskStatusListener listener) {
		// Drops the previous observer first, so each call replaces the listener instead of
		// stacking a second one that would report every event twice.
		if (viewTaskObserver != null) {
			viewQueue.removeTaskObserver(UpAbstractViewTask.class,
					viewTaskObserver);
		}
		viewTaskObserver = new UpTaskObserver<UpAbstractViewTask>() {

			@Override
			public void onTaskFailed(UpAbstractViewTask task, Exception e) {
				AppLog.info(TAG,
						"task : " + task.getClass().getSimpleName()
								+ " FAILED " + e);
				// A null listener is allowed. The observer is still installed and then only logs.
				if (listener != null) {
					listener.onTaskFailed(task, e);
				}
			}

			@Override
			public void onTaskStateChanged(UpAbstractViewTask task,
					State state) {
				AppLog.info(TAG,
						"task CHANGED! task : "
								+ task.getClass().getSimpleName() + " - state : "
								+ state);
				if (listener != null) {
					listener.onTaskStateChanged(task, state);
				}
			}

			@Override
			public void onTaskCompleted(UpAbstractViewTask task) {
				AppLog.info(TAG,
						"task : " + task.getClass().getSimpleName()
								+ " COMPLETED! ");
				if (listener != null) {
					listener.onTaskCompleted(task);
				}
			}

		};
		viewQueue.addTaskObserver(viewTaskObserver);
	}
	public void setDocTaskListener(final TaskStatusListener listener) {
		// Same replace-not-stack rule as setViewTaskListener, applied to the document queue.
		if (docTaskObserver != null) {
			docOpQueue.removeTaskObserver(AbstractUpDocumentTask.class,
					docTaskObserver);
		}
		docTaskObserver = new UpTaskObserver<AbstractUpDocumentTask>() {

			@Override
			public void onTaskFailed(AbstractUpDocumentTask task, Exception e) {
				AppLog.info(TAG,
						"task : " + task.getClass().getSimpleName()
								+ " FAILED " + e);
				if (listener != null) {
					listener.onTaskFailed(task, e);
				}
			}

			@Override
			public void onTaskStateChanged(AbstractUpDocumentTask task,
					State state) {
				AppLog.info(TAG,
						"task CHANGED! task : "
								+ task.getClass().getSimpleName() + " - state : "
								+ state);
				if (listener != null) {
					listener.onTaskStateChanged(task, state);
				}
			}

			@Override
			public void onTaskCompleted(AbstractUpDocumentTask task) {
				AppLog.info(TAG,
						"task : " + task.getClass().getSimpleName()
								+ " COMPLETED! ");
				if (listener != null) {
					listener.onTaskCompleted(task);
				}
			}

		};
		docOpQueue.addTaskObserver(docTaskObserver);
	}
	/**
	 * Tasks from either queue arrive here typed as UpTask. The same interface serves both
	 * setViewTaskListener and setDocTaskListener.
	 */
	public interface TaskStatusListener{
		/**
		 * Called if the task changed its state.
		 * @param task
		 * @param state
		 */
		void onTaskStateChanged(UpTask task, State state);

		/**
		 * Called if the task has failed.
		 * @param task
		 *            the task
		 * @param e
		 *            the exception
		 */
		void onTaskFailed(UpTask task, Exception e);

		/**
		 * Called if the task has completed.
		 * @param task
		 */
		void onTaskCompleted(UpTask task);
	}
}
