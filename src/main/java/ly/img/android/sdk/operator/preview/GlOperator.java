/*
 * Builds an ordered chain of GlOperation instances from their classes and runs a texture through
 * them. setOperations creates each operation through its no-argument constructor. It then binds
 * the operation to the shared StateHandler, sets the operator's size and callback, and registers
 * it. applyOperations feeds each output into the next operation, sending screen operations through
 * processScreen with the background flag. A change in any operation is forwarded to this
 * operator's own callback.
 */
package ly.img.android.sdk.operator.preview;

import android.support.annotation.Size;
import android.support.annotation.WorkerThread;

import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.CallSet;

public class GlOperator implements GlOperation.Callback {
    private int width;
    private int height;
    private StateHandler stateHandler;
    private CallSet<GlOperation> operations = new CallSet<GlOperation>() {
    };
    private Callback callback;

    public GlOperator(StateHandler stateHandler, int width, int height) {
        super();
        this.stateHandler = stateHandler;
        this.width = width;
        this.height = height;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void releaseOperations() {
        // Each operation is released and unregistered before the set is emptied.
        for (GlOperation operation : operations) {
            operation.onRelease();
            stateHandler.unregister(operation);
        }
        operations.clear();
    }

    public StateHandler getStateHandler() {
        return stateHandler;
    }

    @WorkerThread
    public GlTexture applyOperations(GlTexture base, boolean background) {
        GlTexture last = base;
        // A null result from one step is passed to the next step as its input.
        for (GlOperation op : operations) {
            if (op instanceof GlScreenOperation) {
                last = ((GlScreenOperation) op).processScreen(last, background);
            } else {
                last = op.process(last);
            }
        }
        return last;
    }

    @SafeVarargs
    public final void setOperations(@Size(min = 1) Class<? extends GlOperation>... operationList) {
        operations.clear();

        for (Class<? extends GlOperation> klass : operationList) {
            GlOperation operation;
            // If a class cannot be instantiated, the exception is rethrown unchecked. Operations
            // already added earlier in the loop stay registered and in the set.
            try {
                operation = klass.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            operation.bindState(stateHandler);
            operation.setSize(width, height);
            operation.setCallback(this);
            stateHandler.register(operation);
            operations.add(operation);
        }
    }

    @Override
    public void onOperationChanged(GlOperation glOperation) {
        // The callback is read once into a local, so a concurrent setCallback(null) cannot cause a
        // null dereference between the check and the call.
        Callback callback = this.callback;
        if (callback != null) {
            callback.onOperatorChanged();
        }
    }

    public interface Callback {
        void onOperatorChanged();
    }
}
