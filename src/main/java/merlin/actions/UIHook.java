package merlin.actions;

import java.awt.Component;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.ActionErrorDialog;

import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.WaitCursorMgr;
import thunderheadeng.gui.guiUtil;

/**
 * Re-enter the app interface via this class whenever possible. This will allow for better
 * action tracking and consistent result handling.
 *
 */
public class UIHook extends AbstractAction implements PropertyChangeListener {
    
    
    //These constants provide guidelines for how to handle specific details
    //of executing and tracking an operation.
    //1: Run the op on the event dispatch thread and wait for it.
    public static final int EVENT_OP = 1;
    //2: Wait for the op to terminate before releasing control for the UI.
    public static final int WAIT_FOR_OP = 2;
    //4: The current tool is not cancelled when a UIHook is executed.
    public static final int RETAIN_MODELESS_OPS = 4;
    //8: A call to initFromName should not be made; event name is in putValue("Name", x)
    public static final int SKIP_NAME_PARSE = 8;
    //16: Automatic committing of unsaved data in properties panel is avoided.
    public static final int SKIP_PROP_COMMIT = 16;
    //32: The action is thrown away if any other action is still queued.
	public static final int SKIPPABLE=32;
	//64: Neither cancels the current tool nor runs the queued pre-ops.
	public static final int BACKGROUND=64;
	
    private static final Executor s_executor = new Executor();
    private static final List<MerlinOp> s_preOps = Collections.synchronizedList(new ArrayList<MerlinOp>());

    private final int d_options;
    private final MerlinOp d_callback; //the operation to run
    
    private int mnemonicKey = -1;

	private static final int[] s_queuedCount={0};

    /** A hook for interfacing with the GUI; provides a different level of insulation
     * and risk-handling for methods called during a UI operation
     * 
     * @param op The operation to execute
     * @param text Comma separated: NAME,shortcutKey,ShortDesc,LongDesc
     */
    public UIHook(MerlinOp op, String text) {
        this(op, text, null);
    }
	public UIHook(MerlinOp op, String name, int options)
	{
		this(op, name, null, options);
	}

    public UIHook(MerlinOp op, String text, Icon icon) {
        this(op, text, icon, 0);
    }
    
    public UIHook(MerlinOp op, String text, Icon icon, int options) {
        super(text,icon);
        if(test(options, SKIP_NAME_PARSE)) putValue("Name",text);
        else initFromName(this, text); //Sets some values
        d_callback=op;
        d_options = options;
        super.setEnabled(d_callback.isEnabled());
        d_callback.addPropertyChangeListener(this);
    }
    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        if(pce.getPropertyName().equals("ENABLED_CHANGED"))super.setEnabled((Boolean)pce.getNewValue());
    }
    public void setName(String name) {
        putValue(NAME, name);
    }
    public void setShortDesc(String str) {
        putValue(Action.SHORT_DESCRIPTION,str);
    }
    public void setLongDesc(String str) {
        putValue(Action.LONG_DESCRIPTION,str);
    }
    @Override
    public void setEnabled(boolean wenabled) {
        super.setEnabled(wenabled);
        this.d_callback.setEnabled(wenabled);
    }
    
    public JMenuItem getMenuItem() {
        JMenuItem item=new JMenuItem(this);
        if(mnemonicKey!=-1)item.setMnemonic(mnemonicKey);
        int count=1;
        KeyStroke key;
        while((key=(KeyStroke)getValue(Action.ACCELERATOR_KEY+count))!=null) {
            count++;
            item.getActionMap().put(UIHook.this, this);
            item.getInputMap(JMenuItem.WHEN_IN_FOCUSED_WINDOW).put(key, this);
        }
        return item;
    }

    public MerlinOp getMerOp() {return d_callback;}

    public static Icon loadIcon(String name){return guiUtil.loadIcon(name);}
 
    public void initFromName(AbstractAction action, String name) {
        String groups[]=name.split(",");
        for(int c=0;c<groups.length;c++){
            groups[c]=groups[c].trim();
        }
        String fname=groups[0];
        int ampIdx = fname.indexOf('&');
        if(ampIdx>=0) {
            mnemonicKey=Character.toUpperCase(fname.charAt(ampIdx+1));
            fname=fname.replaceFirst("&", "");
        }
        action.putValue("Name", fname); //filters out amp char if any
        if(groups.length>=2 && !groups[1].equals("-"))
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(Character.toUpperCase(groups[1].charAt(0)),
                    InputEvent.CTRL_MASK));
        if(groups.length>=3 && !groups[2].equals("-")) {
            putValue(SHORT_DESCRIPTION, groups[2]);
            putValue(LONG_DESCRIPTION, groups[2]); //Use same string here
        }
        if(groups.length>=4 && !groups[3].equals("-"))
            putValue(LONG_DESCRIPTION, groups[3]); //Overwrite if another string was provided
    }
 
    @Override
    public void actionPerformed(ActionEvent ae) {
        run(UIHook.getComponent(ae));
    }
    
    /** Extracts name from the action, looking for the first non empty parameter in
     * sdesc, ldesc, name in that order
     * @param act the action to describe
     * @return the first non empty value, or null
     */
    public static String formatForActionLog(Action act) {
        String str;
        final String keys[] = {Action.SHORT_DESCRIPTION,Action.LONG_DESCRIPTION,Action.NAME};
        for(String key:keys) {
            str = (String)act.getValue(key);
            if(str!=null && !str.isEmpty())return str;
        }
        return null;    
    }
    
    //Gets the component that caused this event
    public static Component getComponent(EventObject eo) {
    	return (eo.getSource() instanceof Component)?(Component)eo.getSource():null;
    }
    
    //Runs this uihook with the 'default' characteristics
    public void run(Component uiobj) {run(uiobj,formatForActionLog(this), d_callback, d_options);}
    
    private static List<WaitCursorMgr> getWaitMgrs(final MerlinApp app, final Component o) {
        List<WaitCursorMgr> waitMgrs = app.getWaitMgrs();
        final WaitCursorMgr waitMgr = guiUtil.getWaitMgr(o); //single object-linked spinner
        if(waitMgr!=null && !waitMgrs.contains(waitMgr)) {
            waitMgrs.add(waitMgr);
        }
        return waitMgrs;
    }
    
    public static void addPreOp(MerlinOp mop) {
    	s_preOps.add(mop);
    }
    
    //The official way to perform an UI operation
    // - The steps are queued on a single low priority worker thread and run in order
    // - The current tool is cancelled and queued pre-ops are run first, unless
    //   RETAIN_MODELESS_OPS or BACKGROUND say otherwise
    // - The option WAIT_FOR_OP blocks in a secondary event loop until the queued steps are done.
    public static void run(Component uiobj, String actionName, MerlinOp op, int executionOptions) {
    	synchronized(s_queuedCount){
    		if(test(executionOptions, SKIPPABLE) && s_queuedCount[0] > 0) {
    			System.err.printf("Rejected action: %s%n", actionName);
    			return;
    		}
    		s_queuedCount[0]++;
    	}        
		if(!s_executor.lock()) return;
        if(actionName!=null&&!actionName.isEmpty()) CrashCatcher.logAction(actionName);
        
        final MerlinApp app = MerlinApp.getApp();
        final List<WaitCursorMgr> waitMgrs = getWaitMgrs(app, uiobj);
        waitMgrs.stream().forEach((mgr) -> {mgr.beginWaitCursor(true);});

        //Commit data from fields in the props panel
        if(!test(executionOptions, SKIP_PROP_COMMIT) && app.getModelView() != null) {
            invoke(app, (new AMerlinOp() {
                  @Override
                  public void run(MerlinApp app, MerlinData data) {
                      final boolean doit = (Boolean)data.ui(() -> {return app.getModelView().getToolPropsPanel().validateData(false,true);});
                      if(doit) {
                          data.beginWrite();
                          Undo.begin(Intl.intl("Commit Property"));
                          try{
                              app.getModelView().getToolPropsPanel().commit();
                          }finally {
                              Undo.end(data);
                              data.endWrite();
                          }
                      }
                  }
            }), false);
        }

        //Cancel the current tool on the event thread
        if(!test(executionOptions, RETAIN_MODELESS_OPS) && !test(executionOptions, BACKGROUND)) {
            invoke(app, (new AMerlinOp() {

                @Override
                public void run(MerlinApp app, MerlinData data) {
                    app.getModelView().getTools().cancelCurrentTool();
                }
            }), true);
        }

		if(!test(executionOptions, BACKGROUND)) {
			//Run all preop here
			List<MerlinOp> preOps;
			synchronized(s_preOps) {
				preOps = new ArrayList<>(s_preOps);
				s_preOps.clear();
			}
			for(MerlinOp preOp: preOps) {
				invoke(app,preOp, false);
			}
		}

        //Run the actual operation, on the event thread if EVENT_OP is set.
        invoke(app, op, test(executionOptions, EVENT_OP));
		invoke(app, () -> {
			waitMgrs.stream().forEach((mgr) -> {mgr.endWaitCursor();});
			synchronized(s_queuedCount){s_queuedCount[0]--;}
		}, false);
        
        if(test(executionOptions, WAIT_FOR_OP)) {
            final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            
            //Leave the secondary loop once all queued steps have run
            invoke(app,() -> loop.exit(), false);
            s_executor.release();
            loop.enter();
        }else {
            s_executor.release();
        }
    }
    
    private static void invoke(MerlinApp app, final MerlinOp op, final boolean isEventOp) {
        invoke(app, () -> op.run(app, app.getData()),isEventOp);
    } 
    private static void invoke(MerlinApp app, final Runnable op, final boolean isEventOp) {
        Runnable r = null;
        if(isEventOp) {
            r = () -> {
                try {
                    SwingUtilities.invokeAndWait(op);
                }catch(Throwable t) {
					SwingUtilities.invokeLater(() -> MerlinApp.crash(t));
                }
            };
        }else {
            r = () -> {
                try {
                    op.run();
                }catch(Throwable t) {
					SwingUtilities.invokeLater(() -> MerlinApp.crash(t));
                }
            };
        }
        s_executor.push(r);
    }
    
    private static boolean test(int executionOptions, int test) {return (executionOptions&test)==test;}
    
    public static void showErrorMsg(JFrame parent, MerlinOp op, Throwable ex) {
        //Pop up an error
        final ActionErrorDialog dia = new ActionErrorDialog(parent);
        final StringBuffer sb = new StringBuffer();
        sb.append(op.getClass().getName()+"\n");
        sb.append("\n");
        sb.append(ex.getLocalizedMessage()+"\n");
        int limit = 8;
        for(int c=0;c<limit&&c<ex.getStackTrace().length;c++) {
            sb.append("     "+ex.getStackTrace()[c].toString());
            if(c<ex.getStackTrace().length-1)sb.append("\n");
        }
        if(ex.getStackTrace().length-limit>1) {
            sb.append("     ... ("+(ex.getStackTrace().length-limit)+" more elements)");
        }else if(ex.getStackTrace().length-limit==1) {
            sb.append("     "+ex.getStackTrace()[limit].toString());
        }
        dia.setMsg(sb.toString());
        dia.doModal();
    }

    
    //Thread facility for handling operations that can change the data store
    private static class Executor {
        private transient ExecutorService d_workerExecutor = null;
        private final Semaphore d_lock = new Semaphore(1);
        
        public Executor() {
            resetWorkerExecutor();
        }

        public boolean lock() {
			try {
				d_lock.acquire();
				return true;
			}
			catch(InterruptedException x){}
			return false;
        }

        public void release() {
            d_lock.release();
        }

        private void resetWorkerExecutor() {
            d_workerExecutor = Executors.newSingleThreadExecutor(
                new ThreadFactory()
                {
                  @Override
                  public Thread newThread(Runnable r)
                  {
                    final Thread t = new Thread(r);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                  }
                }
            );
        }
        
        private void checkWorkerExecutor() {
            if (d_workerExecutor.isShutdown()) {
                System.err.println("Worker executor was shutdown for some reason.  Restarting...");
                resetWorkerExecutor();
            }
        }

        public void push(Runnable r) {
            checkWorkerExecutor();
            d_workerExecutor.submit(r);
        }

        public void  cancelWorkerOps() {
            System.out.println("cancelling...");
            d_workerExecutor.shutdownNow();
            System.out.println("cancelled");
            resetWorkerExecutor();
        }

        public void shutdownWorkers(boolean wait) {
            d_workerExecutor.shutdown();
            long timeout = wait?Integer.MAX_VALUE:0;
            try {
                d_workerExecutor.awaitTermination(timeout, TimeUnit.DAYS);
            }catch(InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }


}
