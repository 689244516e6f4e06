/*
 * Defines an activity whose only behaviour is returning the R.layout.a5 resource id to its
 * BaseActivity superclass through getLayoutId.
 */
package filemanger.manager.iostudio.manager.func.video.doc;

import app.res.BaseActivity;

import files.fileexplorer.filemanager.R;

/**
 * Doc View
 */
public class DocViewActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.a5;
    }
}
