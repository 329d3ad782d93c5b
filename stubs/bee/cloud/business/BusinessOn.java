package bee.cloud.business;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import bee.cloud.config.BConfig;
import bee.cloud.ri.mq.IM;

/**
 * 替身：宿主业务系统交给消息服务的 IM.On（业务系统不随本项目发布）。
 * 上线时拉取离线消息；上传的文件保存到 mq.im.file.dir（默认临时目录下的 im-files）；消息不拦截。
 */
@Service
public class BusinessOn implements IM.On {
	@Autowired
	private IM.Work work;

	@Override
	public List<IM.Body> pull(String userId) {
		return work.pullNewMessage(userId);
	}

	@Override
	public IM.FileInfo onFile(String userId, File file) {
		try {
			Path dir = Paths.get(BConfig.asText("mq.im.file.dir", System.getProperty("java.io.tmpdir") + "/im-files"));
			Path kept = Files.copy(file.toPath(), Files.createDirectories(dir).resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
			IM.FileInfo info = new IM.FileInfo();
			info.setFileId(kept.getFileName().toString());
			info.setFileName(file.getName());
			info.setFileSize(Files.size(kept));
			return info;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean onMessage(IM.Body body) {
		return false;
	}
}
